package com.zenteza.crbtcool.dialog;

/**
 * 消息托管类
 */
public interface IShowMessage {
	/**
	 * @param msg
	 * 			消息内容
	 * @param showNetwork
	 * 			是否检测网络状况
	 * @param showLogin
	 * 			是否显示登录和注册
	 * @param closeActivity
	 * 			是否关闭所在容器
	 */
	public void showMessage(String msg, boolean showNetwork, boolean showLogin,
			boolean closeActivity);
}
