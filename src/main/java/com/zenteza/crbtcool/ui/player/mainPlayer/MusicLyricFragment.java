/*
 * Builds the lyrics page of the player, with a lyric view, a hint view and buttons that pass an
 * offset to the application or start a lyric search. In createView the lyric view is registered
 * with the application and a skin listener is added; onDestroyView unregisters both. Skin changes
 * reapply the same background drawable to the root view and the hint view.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout.LayoutParams;

import com.telmerex.util.AppUtils;
import com.telmerex.util.ServiceManager;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ICreateViewIntoFragment;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.ImusicApplication.ISkinChangeListener;
import com.zenteza.crbtcool.ui.player.lyric.LyricView;
import com.zenteza.crbtcool.ui.skin.SkinManager;

public class MusicLyricFragment implements ICreateViewIntoFragment {

	private Fragment fragment;
	/**
	 * Passed to the application by the offset buttons: btnAddLyricOffset passes -500,
	 * btnSubLyricOffset passes 500 and btnDelLyricOffset passes 0.
	 */
	private static final int OFFSET_TIME = 500;

	private LyricView lyricView;
	private HintImageView hintMsgView;
	private View view;

	private void setOffsetTime(int noffset_time) {
		ImusicApplication.getInstence().setOffsetTime(noffset_time);
	}

	private final ISkinChangeListener skinChangeListener = new ISkinChangeListener() {

		@Override
		public boolean skinChange() {
			// Returns false without touching any view when the fragment is gone or its activity is
			// finishing; it returns true after reapplying the background.
			if (fragment == null || fragment.isRemoving() || fragment.getActivity() == null || fragment.getActivity().isFinishing())
				return false;
			setSkin();
			return true;
		}
	};

	private void setSkin() {
		Drawable bgDrawable = AppUtils.getSkinDrawable(fragment.getActivity(), "MAIN_BG");
		hintMsgView.setBackgroundDrawable(bgDrawable);
		view.setBackgroundDrawable(bgDrawable);
	}

	@Override
	public View createView(Fragment fragment) {
		this.fragment = fragment;
		view = SkinManager.getInstance().layoutInflate(fragment.getActivity(), R.layout.playview_lyric);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);
		lyricView = (LyricView) view.findViewById(R.id.lyric);
		hintMsgView = (HintImageView) view.findViewById(R.id.hintText);

		OnClickListener hintClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search is posted to the activity's UI thread.
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ServiceManager.getInstance().searchLyric(fragment.getActivity());
					}
				});
			}
		};
		hintMsgView.setOnClickListener(hintClickListener);
		hintMsgView.setImageHintOnClickListener(hintClickListener);
		hintMsgView.setTextHintOnClickListener(hintClickListener);

		// lyricView is registered together with the views passed alongside it; the same lyricView
		// is handed to delLyricView in onDestroyView.
		ImusicApplication.getInstence().addLyricView(lyricView, new View[] { lyricView, hintMsgView });

		OnClickListener lyricOffsetClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnAddLyricOffset:
					setOffsetTime(-OFFSET_TIME);
					break;
				case R.id.btnDelLyricOffset:
					setOffsetTime(0);
					break;
				case R.id.btnSubLyricOffset:
					setOffsetTime(OFFSET_TIME);
					break;
				case R.id.btnSearchLyric:
					ServiceManager.getInstance().searchLyric(fragment.getActivity());
					break;
				}
			}
		};

		view.findViewById(R.id.btnAddLyricOffset).setOnClickListener(lyricOffsetClickListener);
		view.findViewById(R.id.btnDelLyricOffset).setOnClickListener(lyricOffsetClickListener);
		view.findViewById(R.id.btnSubLyricOffset).setOnClickListener(lyricOffsetClickListener);
		view.findViewById(R.id.btnSearchLyric).setOnClickListener(lyricOffsetClickListener);

		// Applied once here; later skin changes arrive through skinChangeListener.
		setSkin();
		ImusicApplication.getInstence().addSkinChangeListener(skinChangeListener);
		return view;
	}

	@Override
	public void onDestroyView() {
		ImusicApplication.getInstence().delLyricView(lyricView);
		ImusicApplication.getInstence().removeSkinChangeListener(skinChangeListener);

	}

}
