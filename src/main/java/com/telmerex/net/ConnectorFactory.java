/*
 * Singleton factory that picks a connector for a command: SocketConnector when its connector type
 * equals "SOCKET", otherwise GwHttpConnector for GET, POST, null or any other value.
 */
package com.telmerex.net;

/**
 * 创建网络连接的工厂<br>
 * 可根据具体的连接方式返回相应的连接器。<br>
 * 目前支持HTTP（GET/POST）、SOCKET方式连接。
 * 
 */
public class ConnectorFactory {
	private static ConnectorFactory connectorFactory;

	/**
	 * 构造方法私有化
	 */
	private ConnectorFactory() {
	}

	public synchronized static ConnectorFactory getInstance() {
		if (connectorFactory == null) {
			connectorFactory = new ConnectorFactory();
		}

		return connectorFactory;
	}

	/**
	 * 根据命令对象获取相应的网络连接器
	 * 
	 * @param obj
	 *            命令对象
	 * @return 网络连接器
	 */
	public IConnector getConnector(ICommand obj) {
		IConnector connector = null;

		// The constant is on the left, so a null connector type goes to HTTP without throwing.
		if (ConnectorType.SOCKET.equals(obj.getConnectorType())) {
			connector = new SocketConnector();
		} else {
			connector = new GwHttpConnector();
		}

		return connector;
	}
}
