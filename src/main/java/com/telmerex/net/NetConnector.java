/*
 * Sends a command by handing it to the connector that ConnectorFactory picks for that command, and
 * returns that connector's reply.
 */
package com.telmerex.net;

public class NetConnector implements IConnector {

	/**
	 * 连接服务器，发送命令
	 *
	 * @param sendCommand 发送的命令
	 * @return 服务器返回的命令
	 */
	@SuppressWarnings("unchecked")
	public ICommand connector(ICommand sendCommand) {
		ICommand receiveCommand;
		String cmdID = sendCommand.getCmdId() + "_" + sendCommand.getMarkID();
		// 开始连接
		receiveCommand = ConnectorFactory.getInstance().getConnector(sendCommand).connector(sendCommand);
		return receiveCommand;
	}
}
