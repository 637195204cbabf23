/*
 * Hosts any Fragment named by class in its launch Intent, shown in the fmMiniOther container. It
 * also routes the Back key first to the sliding player drawer and then to that fragment. Callers
 * use show() to pass the class name and an optional argument Bundle as extras, and onCreate reads
 * them back.
 */
package com.zenteza.crbtcool.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.view.SlidingDrawer;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.base.MiniActivity;
import com.zenteza.crbtcool.ui.player.mainPlayer.MainPlayer;

/**
 * @description 主页面
 */
public class MainActivity extends MiniActivity {
    /**
     * Fragment的类名
     */
    public static final String FRAGMENT_CLASS_NAME = "FRAGMENT_CLASS_NAME";
    /**
     * Fragment的参数
     */
    public static final String FRAGMENT_ARGS = "FRAGMENT_ARGS";

    /**
     * 显示页面
     *
     * @param context
     * @param className Fragment的类名
     * @param bundle    参数
     */
    public static void show(Context context, String className, Bundle bundle) {
        // The Bundle may be null; onCreate then creates the fragment without arguments.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(FRAGMENT_CLASS_NAME, className);
        intent.putExtra(FRAGMENT_ARGS, bundle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Intent intent = getIntent();
            String className = intent.getStringExtra(FRAGMENT_CLASS_NAME);
            Bundle bundle = intent.getBundleExtra(FRAGMENT_ARGS);
            Fragment fragment = null;
            if (!TextUtils.isEmpty(className)) {
                // The class is made by reflection through its no-argument constructor. A bad name
                // or a non-Fragment class throws, the catch prints it, and the container is left
                // as it was.
                fragment = (Fragment) Class.forName(className).newInstance();
                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
            }

            if (fragment != null) {
                // commitAllowingStateLoss lets the replacement go through even if state has
                // already been saved.
                getSupportFragmentManager().beginTransaction().replace(R.id.fmMiniOther, fragment).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
            if (slidingDrawer != null && slidingDrawer.isOpened()) {
                // With the drawer open, Back first hides a visible playlist and otherwise closes
                // the drawer. Both cases consume the key.
                MainPlayer fmPlayer = (MainPlayer) getSupportFragmentManager().findFragmentById(R.id.fmPlayer);
                View view = fmPlayer.getView();
                if (view.findViewById(R.id.playlistTitle).getVisibility() == View.VISIBLE) {
                    fmPlayer.showPlayList(false, true);
                } else {
                    slidingDrawer.animateClose();
                }
                return true;
            } else {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fmMiniOther);
                // An IOnKeyDown fragment gets the key first. If it declines, or if it is not
                // IOnKeyDown, a MainFragment sends the app to the home screen rather than letting
                // the activity close.
                if (fragment != null && fragment instanceof IOnKeyDown) {
                    if (((IOnKeyDown) fragment).onKeyDown(keyCode, event))
                        return true;
                    else if (fragment instanceof IMusicMainActivity.MainFragment) {
                        AppUtil.showHome(this);
                        return true;
                    }
                } else if (fragment instanceof IMusicMainActivity.MainFragment) {
                    AppUtil.showHome(this);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
