/*
 * Static helpers that act on the whole app: exiting by broadcasting a finish request and then
 * closing every app task, sharing text through the system chooser, and sending the user to the
 * home screen.
 */
package com.telmerex.globalLibrary.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public final class AppUtil {
	private AppUtil() {
	}

	/**
	 * 退出程序：通知各界面（BaseActivity、IMusicPluginDialogActivity）结束，再结束应用所有任务（进程保留，由调用者停止播放服务）
	 */
	public static void exitApp(Context context) {
		// Screens registered for this action can finish themselves before the tasks below are
		// removed; the process itself is not killed.
		context.sendBroadcast(new Intent("CRBTCOOL_FINISH_ALL_ACTIVITY_ACTION"));
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.AppTask task : am.getAppTasks()) {
			task.finishAndRemoveTask();
		}
	}

	/**
	 * 调用系统分享文字
	 */
	public static void share(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(intent, null);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
		// Android throws.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/**
	 * 回到桌面，程序在后台继续运行
	 */
	public static void showHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
