/*
 * Opens TCP sockets with timeouts and closes them. Its static methods serve HttpClient, and an
 * instance can itself connect, write raw bytes and expose the input stream. The static defaults
 * are public and not final. HttpClient copies the timeout values when it is constructed, so
 * changing them affects clients created afterwards. statusCode starts at 0 and is set to -1 on any
 * failure.
 */
package com.telmerex.net.client;

import com.telmerex.debug.Tracer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {

	public static int DEFAULT_CONNECT_TIME_OUT = 1000 * 10;
	public static int DEFAULT_READ_TIME_OUT = 1000 * 30;
	/**
	 * Body limit used by HttpClient.decodeResData: 5 * 1024 * 1024 = 5242880 bytes.
	 */
	public static int MAX_DATA_SIZE = 1024 * 1024 * 5;
	private Socket clientSocket = null;
	private OutputStream os = null;
	private InputStream is = null;
	private int statusCode = 0;

	public SocketClient() {
		super();
	}

	public static Socket createSocket(String host, int port) {
		return createSocket(host, port, DEFAULT_CONNECT_TIME_OUT,
				DEFAULT_READ_TIME_OUT);
	}

	/**
	 * connTimeout1 serves as both the connect timeout and the read timeout (SO_TIMEOUT), and a
	 * value of 0 or less falls back to 10000. Returns null on any failure, so callers must check
	 * the result.
	 */
	public static Socket createSocket(String host, int port, int connTimeout1,
			int connTimeout2) {
		Socket sock = null;
		try {
			Tracer.debug("connect....." + host + ":" + port);

			if (connTimeout1 <= 0) {
				connTimeout1 = DEFAULT_CONNECT_TIME_OUT;
			}

			sock = new Socket();
			sock.setTcpNoDelay(true);
			// Ranks short connection time above latency and bandwidth.
			sock.setPerformancePreferences(1, 0, 0);
			// A blocking read that waits longer than this throws SocketTimeoutException.
			sock.setSoTimeout(connTimeout1);

			sock.connect(new InetSocketAddress(host, port), connTimeout1);

			Tracer.debug("receiveBufferSize():....."
					+ String.valueOf(sock.getReceiveBufferSize()));
			Tracer.debug("sendBufferSize():....."
					+ String.valueOf(sock.getSendBufferSize()));

		} catch (Exception ex) {
			sock = null;
			ex.printStackTrace();

		}
		return sock;
	}

	/**
	 * 关闭socket
	 * 
	 */
	public static void closeSocket(Socket sock) {
		if (sock != null) {
			try {
				sock.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * 建立连接,获取流
	 * 
	 */
	public void connect(String ip, int port, byte[] data) {
		try {
			OutputStream os = null;
			clientSocket = createSocket(ip, port);
			if (clientSocket != null && clientSocket.isConnected() && !clientSocket.isClosed()) {
				os = clientSocket.getOutputStream();
			} else {
				statusCode = -1;
			}
			if (os != null) {
				if (data != null) {
					os.write(data);
				}
				is = clientSocket.getInputStream();
				Tracer.debug("is.available()......" + is.available());
			}

		} catch (Exception ex) {
			statusCode = -1;
			ex.printStackTrace();

		}
	}

	public InputStream getInputStream() {
		return is;
	}

	public void disconnect() {
		try {
			if (os != null)
				os.close();
			if (is != null)
				is.close();

			closeSocket(clientSocket);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

}
