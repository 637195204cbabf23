/*
 * Base for the app's activities. onCreate(Bundle) applies the default skin once per process, then
 * runs the subclass hooks onCreate() and setSkin(), styles the action bar and registers a receiver
 * that finishes the activity on a shared broadcast. Each lifecycle callback and each activity
 * result is forwarded to DroidGapManager. Every content view set through either setContentView
 * overload is scanned for DroidGap views to cache.
 */
package com.zenteza.crbtcool.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.globalLibrary.framework.DroidGapManager;
import com.telmerex.globalLibrary.util.BrightnessUtil;
import com.telmerex.util.AppUtils;
import com.zenteza.crbtcool.dialog.MenuManager;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.skin.SkinManager;

public abstract class BaseActivity extends SherlockFragmentActivity {

    /**
     * Static, so all subclass instances share it; it is only assigned after the subclass
     * onCreate() hook has already run.
     */
    protected static ImusicApplication app;

    /**
     * Finishes this activity when the broadcast registered in onCreate(Bundle) arrives, so one
     * broadcast closes every live subclass instance.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    abstract protected void onCreate();
    abstract protected void setSkin();

    /**
     * Runs after both subclass hooks. The indeterminate progress indicator is switched off only
     * when the action bar's themed context is a SherlockFragmentActivity.
     */
    private void setActionBarStyle(){
        ActionBar actionBar = getSupportActionBar();

        AppUtils.initActionBar(actionBar);

        SkinManager.getInstance().setStyle(this);
        actionBar.setLogo(AppUtils.getSkinDrawable(this, "HOME_AS_UP"));

        Context context = actionBar.getThemedContext();
        if(context instanceof SherlockFragmentActivity){
            ((SherlockFragmentActivity) context).setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DroidGapManager.lifeCycle(this, 64, requestCode, resultCode, data);
    }

    /**
     * Static and set on first use, so useDefaultSkin runs only for the first activity created in
     * the process.
     */
    private static boolean isUseDefaultSkin = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!isUseDefaultSkin){
            isUseDefaultSkin = true;
            SkinManager.getInstance().useDefaultSkin(this);
        }

        // The subclass hook sets the content view, so it must run before setSkin and the action
        // bar styling, which look up views in it.
        onCreate();
        setSkin();
        setActionBarStyle();

        DroidGapManager.lifeCycle(this, 1, savedInstanceState);

        app = (ImusicApplication) getApplication();

        // Registered here and unregistered in onDestroy; the two calls must stay paired, or
        // unregisterReceiver throws.
        registerReceiver(finishReceiver, new IntentFilter("CRBTCOOL_FINISH_ALL_ACTIVITY_ACTION"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DroidGapManager.lifeCycle(this, 32);

        unregisterReceiver(finishReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key toggles the main menu and is consumed; every other key goes to the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_MENU) {

            MenuManager.mainMenuToggle(this);

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        DroidGapManager.lifeCycle(this, 8);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DroidGapManager.lifeCycle(this, 4);

        BrightnessUtil.initBrightness(this);
    }

    /**
     * 将setContenView时，更换ICON，背景
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflates through SkinManager and then calls the View overload, so layouts set by
        // resource id are scanned for DroidGap views too.
        setContentView(SkinManager.getInstance().layoutInflate(this, layoutResID));
    }

    /**
     * 自动查找并缓存view中的DroidGap
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        DroidGapManager.cacheAllDroidGap(this, view);
    }
}
