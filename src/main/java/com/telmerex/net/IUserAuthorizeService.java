/*
 * Two abstract hooks: one builds a CmdUserAuthorize command for a Context, the other handles the
 * filled command.
 */
package com.telmerex.net;

import android.content.Context;

import com.telmerex.net.imusic.CmdUserAuthorize;

public abstract class IUserAuthorizeService {

    abstract public CmdUserAuthorize getCmdUserAuthorise(Context context);

    abstract public void parserCmdUserAuthorize(Context context, CmdUserAuthorize res);
}
