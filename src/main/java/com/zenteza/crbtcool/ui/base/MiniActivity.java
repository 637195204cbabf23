/*
 * Main screen hosting the player fragment. It hides the action bar, registers the fmPlayer
 * fragment as the application's main player and pops it again on destroy. A one-shot pre-draw
 * listener gives the fmMiniOther view a bottom margin equal to the handle's height. The back key
 * first closes an open sliding drawer.
 */
package com.zenteza.crbtcool.ui.base;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.telmerex.view.SlidingDrawer;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.player.mainPlayer.MainPlayer;
import com.zenteza.crbtcool.ui.skin.SkinManager;

public class MiniActivity extends BaseActivity {
	@Override
	protected void onCreate() {
		setContentView(R.layout.mini);

		getSupportActionBar().hide();

		final View handle = findViewById(R.id.handle);
		// The handle's height is only known after layout, so it is read just before the first
		// draw. The listener then removes itself, so the margin is set once: a 96 px handle gives
		// a 96 px bottom margin.
		handle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {

				View view = findViewById(R.id.fmMiniOther);
				View handleView = findViewById(R.id.handle);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.bottomMargin = handleView.getHeight();
				view.setLayoutParams(layoutParams);

				handle.getViewTreeObserver().removeOnPreDrawListener(this);

				return true;
			}
		});

		// Paired with popMainPlayer in onDestroy.
		ImusicApplication.getInstence().setMainPlayer(
				(MainPlayer) getSupportFragmentManager().findFragmentById(R.id.fmPlayer));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ImusicApplication.getInstence().popMainPlayer();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// An open drawer is closed and the key consumed. Otherwise BaseActivity handles the key,
		// which toggles the menu for the menu key.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
			if(slidingDrawer != null && slidingDrawer.isOpened()) {
				slidingDrawer.animateClose();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void setSkin() {
		SkinManager.getInstance().setStyle(findViewById(R.id.main), "MAIN_BG");
	}
}
