/*
 * Sends one HTTP/1.0 request over a plain socket and parses the response by hand. connect builds
 * the request head with encodeReqHeader and opens a socket, either to the URL's own host and port
 * or to the fixed gateway address. It writes the head and then the body given to setRequestData,
 * and parses the response header at once through decodeResHeader. The caller then either lets
 * decodeResData buffer the body into resData or reads getDataInputStream itself, and finishes with
 * disconnect. Method, headers, timeouts and body must be set before connect, because connect reads
 * them only once.
 */
package com.telmerex.net.client;

import com.telmerex.debug.Tracer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;

public class HttpClient {

	/**
	 * Address used in place of the URL's host when connect is called with usenet true; the request
	 * line always carries the full URL either way.
	 */
	public static final String CTWAP_GATEWAY_IP="10.0.0.200";
	public static final int CTWAP_GATEWAY_PORT=80;
	/**
	 * Size of the buffer that holds the whole response header, and of each chunk read for a body
	 * that has no Content-Length.
	 */
	public static final int BLOCK_SIZE = 1024*8;
	private Socket socket = null;
	private String requestMethod = "GET";
	private int connectionTimeout = SocketClient.DEFAULT_CONNECT_TIME_OUT;
	private int readTimeout = SocketClient.DEFAULT_READ_TIME_OUT;
	private byte[] reqData = null;
	private byte[] resData = null;
	private OutputStream os = null;
	private DataInputStream dis = null;
	private int statusCode = 200;
	/**
	 * Extra request headers, written after the fixed ones; the response map's keys are stored in
	 * lower case so lookups ignore case.
	 */
	private Hashtable<String, String> reqHeader = new Hashtable<String, String>();
	private Hashtable<String, String> resHeader = new Hashtable<String, String>();


	public HttpClient() {
		super();

	}

	public String encodeReqHeader(String host, int port, String uri,
			String method, Hashtable<String, String> headerProperties,
			int dataSize) {

		String reqStr = null;

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(method);
		stringBuffer.append(" ");
		if (uri != null && !uri.equals("")) {

			stringBuffer.append(uri);
			stringBuffer.append(" HTTP/1.0\r\n");
			stringBuffer.append("Host: ");
			stringBuffer.append(host);
			stringBuffer.append(":");
			stringBuffer.append(port);
			stringBuffer.append("\r\n");
			stringBuffer.append("Accept-Charset: utf-8\r\n");
			stringBuffer.append("Accept: */*\r\n");
			stringBuffer.append("Content-Type: text/vnd.wap.wml\r\n");
			stringBuffer.append("Content-Length: ");
			stringBuffer.append(dataSize);
			stringBuffer.append("\r\n");

			// Hashtable iteration order is unspecified, so extra headers come out in no fixed
			// order; a name that matches a fixed header, such as Content-Type, adds a second line
			// rather than replacing the first.
			if (headerProperties != null&&headerProperties.size()>0) {
				for (Iterator<?> iter = headerProperties.keySet().iterator(); iter
						.hasNext();) {
					String keyStr = iter.next().toString();
					stringBuffer.append(keyStr);
					stringBuffer.append(": ");
					stringBuffer.append(headerProperties.get(keyStr));
					stringBuffer.append("\r\n");
				}
			}
			stringBuffer.append("Proxy-Connection: Keep-Alive\r\n");
			// The blank line ends the head; connect writes the body bytes separately, right after
			// it.
			stringBuffer.append("\r\n");
			reqStr = stringBuffer.toString();
		}

		return reqStr;
	}

	/**
	 * Sets the method for the URL request, e.g. GET or POST. The default
	 * method is GET.
	 * 
	 * @param method
	 *            the HTTP method
	 */

	public void setRequestMethod(String method) {
		this.requestMethod = method;
	}

	/**
	 * Sets the general request property. If a property with the key already
	 * exists, overwrite its value with the new value.
	 * 
	 * @param field
	 *            the keyword by which the request is known (e.g., "
	 *            <code>accept</code>").
	 * @param newValue
	 *            the value associated with it.
	 * @exception NullPointerException
	 *                if key or value is <CODE>null</CODE>.
	 */

	public void setRequestProperty(String field, String newValue) {

		reqHeader.put(field, newValue);
	}

	/**
	 * Sets the timeout value, in milliseconds, used when opening the
	 * connection. Negative values are ignored.
	 * 
	 * @param timeout
	 *            an <code>int</code> that specifies the connect timeout value
	 *            in milliseconds
	 */

	public void setConnectionTimeout(int timeout) {
		if (timeout >= 0)
			connectionTimeout = timeout;
	}

	/**
	 * Sets the read timeout, in milliseconds. Negative values are ignored.
	 * 
	 * @param timeout
	 *            an <code>int</code> that specifies the timeout value to be
	 *            used in milliseconds
	 */

	public void setReadTimeout(int timeout) {
		if (timeout >= 0)
			readTimeout = timeout;
	}
	/**
	 * The array's length becomes Content-Length, and its bytes follow the head; null sends no body
	 * and Content-Length 0.
	 */
	public void setRequestData(byte[] data) {
		reqData = data;
	}

	/**
	 * Reads one byte at a time, so no body byte is taken from the stream and dis is left at the
	 * start of the body. Reading stops at the first CRLF CRLF, or after BLOCK_SIZE bytes. Any
	 * exception, including end of stream before the blank line, sets statusCode to -1.
	 */
	public void decodeResHeader() {
		byte[] tempBuffer = new byte[BLOCK_SIZE];
		try {
			int index=0;
			Tracer.debug("[header]available:......"+ dis.available());
			// read byte by byte until the blank line that ends the header
			while (index < tempBuffer.length) {
				tempBuffer[index]=dis.readByte();
				index++;
				// The index >= 4 guard keeps the look-back inside the buffer during the first
				// three bytes.
				if (index >= 4
						&& tempBuffer[index - 1] == '\n'
						&& tempBuffer[index - 2] == '\r'
						&& tempBuffer[index - 3] == '\n'
						&& tempBuffer[index - 4] == '\r') {
					break;
				}
			}
			Tracer.debug("read......"+ index);
			byte[] header=new byte[index];
			System.arraycopy(tempBuffer, 0, header, 0, index);
			Tracer.debug(new String(header));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(header)));

			String line = null;
			while ((line = reader.readLine()) != null) {
				// A line that splits on ": " into exactly two parts is a header. Anything else
				// with three or more space-separated tokens is taken as the status line, and its
				// second token is parsed, e.g. "HTTP/1.1 404 Not Found" gives 404.
				String[] sp = line.split(": ");
				if (sp.length == 2) {
					resHeader.put(sp[0].toLowerCase(), sp[1]);//hashKey tolowerCase
				} else {
					sp = line.split(" ");
					if (sp.length >= 3) {
						String code = sp[1];
						if (code != null && !code.equals("")) {
							statusCode = Integer.parseInt(code.trim());
						}
					}

				}
			}

		} catch (Exception ex) {
			statusCode = -1;
			ex.printStackTrace();
		}
	}

	/**
	 * Must run after connect has parsed the header, and reads the body into resData in one of
	 * three ways, chosen by Content-Length. With a length from 1 up to MAX_DATA_SIZE it reads
	 * exactly that many bytes. With no usable length (-1) it reads until the stream closes. With a
	 * length of zero, or one larger than the limit, it only logs and leaves resData as it was.
	 */
	public void decodeResData() {
		try {

			if (dis != null) {
				
				long contentLength = getContentLength();
				// The cast is only used in the branch where the length is at most MAX_DATA_SIZE,
				// so it cannot overflow there.
				int length = (int) contentLength;
				int size= dis.available();
				Tracer.debug("[body]available:......"+ size);
				if (contentLength > 0 && contentLength <= SocketClient.MAX_DATA_SIZE) {
					resData = new byte[length];
					int pos = length;
					while (pos > 0) {
						// read may return fewer bytes than asked, so the offset moves forward: for
						// a length of 1000, a first read of 600 leaves pos at 400, and the next
						// read fills offset 600 onward.
						int n = dis.read(resData, length - pos, pos);
						// A result of -1 means the stream ended before Content-Length bytes
						// arrived, so the partial body is dropped.
						if (n >= 0) {
							pos -= n;
						} else {
							System.out.println("Read error:" + pos);
							resData = null;
							break;
						}
					}
				} else if (contentLength < 0) {
					// no content-length: the body ends when the connection closes
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] block = new byte[BLOCK_SIZE];
					int n;
					while ((n = dis.read(block)) != -1) {
						bos.write(block, 0, n);
						// Reading stops as soon as the total passes the limit, and the check below
						// then drops all of it rather than keeping a truncated body.
						if (bos.size() > SocketClient.MAX_DATA_SIZE) {
							break;
						}
					}
					if (bos.size() <= SocketClient.MAX_DATA_SIZE) {
						resData = bos.toByteArray();
					} else {
						Tracer.debug("Read error.......");
					}
				} else {
					Tracer.debug("Read error.......");
				}
			} else {
				Tracer.debug("Received nothing from.....");
			}
		} catch (Exception ex) {
			statusCode = -1;
			ex.printStackTrace();
		}
	}

	public void connect(String reqURL){
		connect(reqURL, false);
	}

	/**
	 * Any exception sets statusCode to -1. On success the response header is already parsed when
	 * this returns.
	 */
	public void connect(String reqURL, boolean usenet) {
		try {
			// The scheme test ignores case, and any other URL sends nothing and leaves dis null.
			if(reqURL != null && reqURL.toLowerCase().startsWith("http://")){
				URLParser urlParser = new URLParser(reqURL);
				int conLength = 0;
				if (reqData != null) {
					conLength = reqData.length;
				}
				String requestHeader = encodeReqHeader(urlParser.host,
						urlParser.port, reqURL, requestMethod,
						reqHeader, conLength);
	
				// getBytes uses the platform default charset, so non-ASCII characters in the URL
				// or headers are encoded with it.
				byte[] requestInfoByte = requestHeader.getBytes();
				if (usenet) {
					socket = SocketClient.createSocket(CTWAP_GATEWAY_IP, CTWAP_GATEWAY_PORT, connectionTimeout, readTimeout);
				} else {
					socket = SocketClient.createSocket(urlParser.host, urlParser.port, connectionTimeout, readTimeout);
				}
				
				// createSocket returns null when it cannot connect, and os then stays null, so the
				// writes below are skipped.
				if (socket != null && socket.isConnected() && !socket.isClosed()) {
					os = socket.getOutputStream();
				} else {
					statusCode = -1;
				}
	
				if (os != null) {
					os.write(requestInfoByte);
					if (reqData != null) {
						os.write(reqData);
					}
					dis = new DataInputStream(socket.getInputStream());
					Tracer.debug("[connect]available:......"+ dis.available());
					decodeResHeader();
				}
			}else{
				dis = null;
			}
		} catch (Exception e) {
			statusCode = -1;
			e.printStackTrace();
		}

	}

	/**
	 * After connect, the stream sits at the first body byte, for callers that read the body
	 * themselves instead of calling decodeResData.
	 */
	public DataInputStream getDataInputStream() {
		return dis;
	}

	public String getResponseProperty(String key) {
		String value = null;
		if (key != null && !key.equals("")) {
			key = key.toLowerCase();
			value = resHeader.get(key);
		}

		return value;
	}

	/**
	 * Returns -1 when the header is missing, empty or not a number; decodeResData treats -1 as
	 * "read until close".
	 */
	public long getContentLength() {
		long len = -1;
		try {
			String length = resHeader.get("content-length");
			if (length != null && !length.equals("")) {
				len = Long.parseLong(length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return len;
	}
	
	/**
	 * 遇到需要从content-type中提取编码格式的调用此方法
	 * @return String
	 * **/
	public String getCharset(){
		
		// Takes everything after "charset=" to the end of the Content-Type value, e.g. "text/html;
		// charset=GBK" gives "GBK". Because idx must be greater than 0, a value that starts with
		// "charset=" is not matched. The default is UTF-8.
		String charset="UTF-8";
		try {
			String charsetStr = resHeader.get("content-type");
			if (charsetStr!=null) {
				int idx =charsetStr.indexOf("charset=");
				if (idx>0) {
					charset =charsetStr.substring(idx+"charset=".length(), charsetStr.length());
				}
				Tracer.debug("charset:"+charset);
			}
		} catch (Exception e) {
			charset="UTF-8";
			e.printStackTrace();
		}
		return charset;
	}

	public String getContentEncoding() {

		String encoding = null;
		try {
			encoding = resHeader.get("content-encoding");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return encoding;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public byte[] getResData() {
		return resData;
	}

	/**
	 * Decodes resData with the charset from getCharset; an unknown charset name throws, is caught,
	 * and makes this return null.
	 */
	public String getJsonResData() {
		String info = null;

		try {
			if (resData != null) {
				info = new String(resData, getCharset());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return info;
	}

	/**
	 * Closes both streams and then the socket; an exception stops the remaining steps and is only
	 * printed.
	 */
	public void disconnect() {
		try {
			if (os != null)
				os.close();
			if (dis != null)
				dis.close();

			SocketClient.closeSocket(socket);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
