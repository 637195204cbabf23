/*
 * Tests network connectivity and, when it is down, tells the user in the way the type code asks.
 * The notice is a toast, an alert whose button opens system settings, or a plain alert with one
 * confirm button. The method returns false whenever there is no connection, whichever notice is
 * shown.
 */
package com.telmerex.util;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.zenteza.crbtcool.dialog.DialogManager;

public class NetUnits {
	public static final int NOTIFY_TYPE_TOAST = 0;
	public static final int NOTIFY_TYPE_CONFIRM_DIALOG = 1;
	public static final int NOTIFY_TYPE_HINT_DIALOG = 2;

	/**
	 * An unrecognised type still returns false but shows nothing.
	 */
	public static boolean checkNetworkState(final Context ctx, int type) {
		boolean result = true;
		if (!NetworkUtil.isNetworkConnectivity(ctx)) {//如果网络不可以用就return
			result = false;
			if (type == NOTIFY_TYPE_TOAST) {
				Toast.makeText(ctx, R.string.pls_check_net_connection, 500).show();
			} else if (type == NOTIFY_TYPE_HINT_DIALOG) {
				DialogManager.showAlertDialog(ctx, ctx.getString(R.string.pls_check_net_connection),
						ctx.getString(R.string.pls_check_net_setting), true, ctx.getString(R.string.pls_check_setting),
						new DialogManager.IClickListener() {

							@Override
							public boolean click(Dialog dialog, View view) {
								Intent intent;
								// Below API 13 the wireless settings screen is opened by its
								// action; later versions launch the main Settings activity by
								// explicit component. FLAG_ACTIVITY_NO_HISTORY keeps the settings
								// screen out of the back stack once the user leaves it.
								if (Build.VERSION.SDK_INT < 13) {
									intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									ctx.startActivity(intent);
								} else {
									// The "/" action given here is replaced by ACTION_VIEW below,
									// so only the component decides which screen opens.
									intent = new Intent("/");
									final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings");
									intent.setComponent(cn);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									ctx.startActivity(intent);
								}
								return true;
							}
						}, ctx.getString(R.string.cancel), null);
			} else if (type == NOTIFY_TYPE_CONFIRM_DIALOG) {
				DialogManager.showAlertDialog(ctx, ctx.getString(R.string.net_conn_error),
						ctx.getString(R.string.pls_check_net_setting), true, ctx.getString(R.string.sure), null, null, null);
			}
		}
		return result;
	}

}
