/*
 * Contract pairing a command id string with its JSON-convertible request and response objects.
 */
package com.telmerex.net.imusic;

import com.telmerex.net.JSONAble;

public abstract class CmdBase{
	public abstract String getCmdId();
	public abstract JSONAble getRequest();
	public abstract JSONAble getResponse();
}
