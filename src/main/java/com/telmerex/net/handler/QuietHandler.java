/*
 * Turns both "no connectivity" and network errors into a single onError call, which does nothing
 * unless a subclass overrides it. For an AutoParserCommand, onError receives the object from
 * getCmdObject instead of the wrapper; any other command, including null, is passed through as is.
 * The start of a request is only logged.
 */
package com.telmerex.net.handler;

import android.content.Context;
import android.util.Log;

import com.telmerex.net.AutoParserCommand;
import com.telmerex.net.ICommand;
import com.telmerex.net.NetworkHandler;

public abstract class QuietHandler extends NetworkHandler{

	public QuietHandler(Context con) {
		super(con);
	}

	@Override
	protected boolean networkNotConnectivity(ICommand cmd){
		if (cmd != null && cmd instanceof AutoParserCommand) {
			onError(((AutoParserCommand) cmd).getCmdObject());
		} else {
			onError(cmd);
		}
		// The command is reported through onError before false is returned.
		return false;
	}
	@Override
	protected void networkBegin(){
		Log.d("NetworkHandler", "netword begin>>>>>>>");
	}
	
	@Override
	protected void networkError(Object cmd,String errCode, String msg){
		Log.d("NetworkHandler", "network error:"+errCode+" resInfo:"+msg);
		if (cmd != null && cmd instanceof AutoParserCommand) {
			onError(((AutoParserCommand) cmd).getCmdObject());
		} else {
			onError(cmd);
		}
	}
	
	public void onError(Object cmd){
		
	}
}
