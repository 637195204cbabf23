/*
 * Base Activity that passes its create, resume, pause, destroy and activity-result callbacks to
 * DroidGapManager, which relays them to the DroidGap views in its content. Each override calls
 * super first and then dispatches. Setting the content view walks the new view tree, so every
 * DroidGap inside is cached under this Activity before later events arrive.
 */
package com.telmerex.globalLibrary.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

/**
 * 复写了Activity，把生命周期分发给页面中的DroidGap
 */
public class BaseActivity extends Activity {

    /**
     * 强制退出程序
     */
    protected void exitApp() {
	try {
	    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Build.VERSION.SDK holds the API level as a string, so it is parsed before the numeric
	    // test.
	    int version = Integer.parseInt(Build.VERSION.SDK);
	    // Below API 8 the package is restarted through ActivityManager; from 8 on, the app's
	    // services are stopped and then the process is killed.
	    if (version < 8) {
		am.restartPackage(getPackageName());
	    } else {
		// At most 100 running services are listed; startsWith also matches the app's extra
		// processes whose names begin with the package name.
		List<RunningServiceInfo> list = am.getRunningServices(100);
		for (RunningServiceInfo info : list) {
		    if (info.process.startsWith(getPackageName())) {
			Intent in = new Intent();
			in.setComponent(info.service);
			stopService(in);
		    }
		}
		int id = android.os.Process.myPid();
		android.os.Process.killProcess(id);
	    }
	} catch (Exception e) {
	    // Failures are only printed, so exitApp can return with the app still running.
	    e.printStackTrace();
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	DroidGapManager.lifeCycle(this, DroidGapManager.ON_ACTIVITY_RESULT, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	DroidGapManager.lifeCycle(this, DroidGapManager.ON_CREATE, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	DroidGapManager.lifeCycle(this, DroidGapManager.ON_DESTROY);
    }

    @Override
    protected void onPause() {
	super.onPause();
	DroidGapManager.lifeCycle(this, DroidGapManager.ON_PAUSE);
    }

    @Override
    protected void onResume() {
	super.onResume();
	DroidGapManager.lifeCycle(this, DroidGapManager.ON_RESUME);
    }

    @Override
    public void setContentView(int layoutResID) {
	LayoutInflater inflater = getLayoutInflater();
	// Inflating here sends the int overload through setContentView(View), so both overloads cache
	// DroidGaps.
	View view = inflater.inflate(layoutResID, null);
	setContentView(view);
    }

    @Override
    public void setContentView(View view) {
	super.setContentView(view);
	DroidGapManager.cacheAllDroidGap(this, view);
    }
}
