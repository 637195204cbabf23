/*
 * Runs on the main thread and turns network-phase messages into calls to abstract callbacks, while
 * tracking one progress dialog. A back press on that dialog sets isCloseByUser, which suppresses
 * the error and end callbacks until the next MSG_START.
 */
package com.telmerex.net;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;

@SuppressWarnings("unused")
public abstract class NetworkHandler extends Handler {

	public static final String TAG = "NetworkHandler";

	public static final int MSG_START = 0;

	public static final int MSG_ERROR = 1;

	public static final int MSG_END = 2;

	public static final int MSG_NO_NET = 3;

	private ICommand netCommand;

	public ICommand getNetCommand() {
		return netCommand;
	}

	public void setNetCommand(ICommand netCommand) {
		this.netCommand = netCommand;
	}

	/**
	 * Set by the dialog's back-key listener and cleared by MSG_START.
	 */
	private boolean isCloseByUser;

	public Context context;

	private ProgressDialog progressDialog;

	public NetworkHandler(Context context) {
		// Binding to the main looper lets worker threads send messages while the callbacks run on
		// the UI thread.
		super(context.getMainLooper());
		this.context = context;
	}

	protected ProgressDialog getProgressDialog() {
		return getProgressDialog("联网中，请稍候...");
	}

	/**
	 * Builds a cancelable dialog and uses the default text for a null or empty message. The dialog
	 * is not tracked until it is passed to showProgressDialog.
	 */
	protected ProgressDialog getProgressDialog(String msg) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage((msg != null && msg.length() != 0) ? msg : "联网中，请稍候...");
		progressDialog.setCancelable(true);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					isCloseByUser = true;
				}
				// Returning false keeps the default back handling, so the dialog still gets
				// cancelled.
				return false;
			}
		});
		return progressDialog;
	}

	@Override
	public void handleMessage(Message msg) {
		android.util.Log.d(TAG, "handle msg what:" + msg.what);
		switch (msg.what) {
			case MSG_START:
				isCloseByUser = false;
				networkBegin();
				break;

			case MSG_ERROR:
				// The error path closes the dialog and reads "resCode" and "resInfo" from the
				// message's Bundle.
				closeProgressDialog();
				if (!isCloseByUser) {
					Object resp = null;
					if (msg.obj != null) {
						resp = msg.obj;
					}
					Bundle errorInfo = msg.getData();
					String resCode = errorInfo.getString("resCode");
					String resInfo = errorInfo.getString("resInfo");
					networkError(resp, resCode, resInfo);
				}
				break;
			case MSG_END:
				// The end path does not close the dialog here.
				if (!isCloseByUser) {
					networkEnd(msg.obj);
				}
				break;
			case MSG_NO_NET:
				// The callback runs only when obj is an ICommand, and its return value is ignored.
				if (msg.obj instanceof ICommand) {
					networkNotConnectivity((ICommand) msg.obj);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The field is cleared only when the tracked dialog is showing.
	 */
	public void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	protected void showErrorMsg(String msg) {
		// The message is rendered as HTML.
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage(Html.fromHtml(msg))
				.setPositiveButton("确定", null).show();
	}

	public void showProgressDialog(ProgressDialog progressDialog) {
		// A new dialog is ignored while the tracked one is still showing.
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			return;
		}
		this.progressDialog = progressDialog;
		progressDialog.show();
	}

	/**
	 * 联网未连接上
	 *
	 * @param sendCmd 发送给服务器的命令
	 */
	protected abstract boolean networkNotConnectivity(ICommand sendCmd);

	protected abstract void networkBegin();

	protected abstract void networkEnd(Object resp);

	protected abstract void networkError(Object resp, String resCode, String resInfo);
}
