/*
 * String constants naming connection modes, compared with ICommand.getConnectorType().
 */
package com.telmerex.net;

/**
 * 网络连接方式
 */
public class ConnectorType {
	public static final String POST = "POST";
	public static final String GET = "GET";
	public static final String SOCKET = "SOCKET";
}
