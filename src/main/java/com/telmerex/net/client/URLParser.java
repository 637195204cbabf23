/*
 * Takes the text after the scheme up to the first '/', '?' or '#' and splits it into host and
 * port.
 */
package com.telmerex.net.client;

/**
 * 从 http URL 中取出主机和端口（未写端口时为 80）
 */
public class URLParser {

	public String host;
	public int port = 80;

	public URLParser(String url) {
		String rest = url.substring(url.indexOf("://") + 3);
		int end = rest.length();
		for (char c : new char[] { '/', '?', '#' }) {
			int i = rest.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		host = rest.substring(0, end);
		// For "a.com:8080" the host becomes a.com and the port 8080; with no colon the port stays
		// 80.
		int colon = host.lastIndexOf(':');
		if (colon >= 0) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
	}
}
