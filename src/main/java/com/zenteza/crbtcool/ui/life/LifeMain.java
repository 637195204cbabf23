/*
 * Shows a web page inside a fragment through a DroidGap view, and swaps in a hint image when there
 * is no network or the page fails to load. createView must run first, because it stores the
 * fragment and the two views that the other methods use. showDroidGap and hideDroidGap add the
 * DroidGap to DroidGapManager and remove it, recording the state in isShowDroidGrop, and the page
 * loads only while isLoadUrl is false. A skin change or a tap on the no-network hint clears
 * isLoadUrl and reloads only while the view is shown; onDestroyView unregisters the skin listener.
 */
package com.zenteza.crbtcool.ui.life;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.telmerex.globalLibrary.framework.DroidGapManager;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.util.AppUtils;
import com.telmerex.util.URLUtils;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ICreateViewIntoFragment;
import com.zenteza.crbtcool.ui.IDroidGap;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

/**
 * 生活
 * 
 */
public class LifeMain implements ICreateViewIntoFragment, IDroidGap {

	/**
	 * True once a load has been attempted, even if the URL was empty; the retry and skin-change
	 * paths reset it to force a fresh load.
	 */
	private boolean isLoadUrl;
	private DroidGap droidGap;
	private Fragment fragment;
	private HintImageView imgHint;
	private boolean isShowDroidGrop;
	private SkinManager.OnSkinChangedListener onSkinChangedListener = null;
	
	/**
	 * Does nothing until createView has set droidGap. When online it shows the web view, hides the
	 * hint and loads the URL from URLUtils. When offline it shows the no-network hint and leaves
	 * isLoadUrl unchanged, so a later call can try again.
	 */
	private void loadUrl() {
		if (droidGap != null) {
			if (NetworkUtil.isNetworkConnectivity(fragment.getActivity())) {
				droidGap.setVisibility(View.VISIBLE);
				imgHint.setVisibility(View.GONE);
				if (!isLoadUrl) {
					String strUrl = URLUtils.geturl(fragment.getActivity(),1);
					if (!TextUtils.isEmpty(strUrl)) {
						droidGap.loadUrl(strUrl);
						// Only LOAD_ERROR messages are handled, and connectivity is checked again
						// at that moment to pick the no-network hint or the load-error hint.
						droidGap.setHandler(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == DroidGap.LOAD_ERROR) {
									if (!NetworkUtil.isNetworkConnectivity(fragment.getActivity())) {
										noNetwork();
									} else {
										loadUrlError();
									}
								}
							}
						});
					}
					// Set even when the URL is empty, so no further load is attempted until
					// something clears the flag.
					isLoadUrl = true;
				}
			} else {
				noNetwork();
			}
		}
	}

	/**
	 * Replaces the web view with the load-error hint on the skin's MAIN_BG background and clears
	 * the hint view's own click listener.
	 */
	private void loadUrlError() {
		droidGap.setVisibility(View.GONE);
		imgHint.setVisibility(View.VISIBLE);
		ResManager resManager = ResManager
				.getInstance(fragment.getActivity());
		imgHint.setHintImage(resManager
				.getDrawable(R.drawable.hint_loadurl_error));
		imgHint.setHintText(Html.fromHtml(
				resManager.getString(R.string.hint_loadurl_error)).toString());
		imgHint.setBackgroundDrawable(AppUtils.getSkinDrawable(imgHint
				.getContext(), "MAIN_BG"));
		imgHint.setOnClickListener(null);
	}

	private void noNetwork() {
		droidGap.setVisibility(View.GONE);
		imgHint.setVisibility(View.VISIBLE);
		ResManager resManager = ResManager
				.getInstance(fragment.getActivity());
		imgHint.setHintImage(resManager
				.getDrawable(R.drawable.hint_no_network));
		imgHint.setHintText(Html.fromHtml(
				resManager.getString(R.string.hint_no_network)).toString());
		imgHint.setBackgroundDrawable(AppUtils.getSkinDrawable(imgHint
				.getContext(), "MAIN_BG"));
		// Tapping the hint image or text clears isLoadUrl so loadUrl fetches again, but only while
		// the view is shown.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isLoadUrl = false;
				if (isShowDroidGrop) {
					loadUrl();
				}
			}
		};
		imgHint.setImageHintOnClickListener(onClickListener);
		imgHint.setTextHintOnClickListener(onClickListener);
	}

	@Override
	public View createView(Fragment fragment) {
		SkinManager skinManager = SkinManager
				.getInstance();
		View groupView = skinManager.layoutInflate(
				fragment.getActivity(), R.layout.webview);
		// -1 is MATCH_PARENT, so the inflated layout fills its parent in both directions.
		groupView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		this.fragment = fragment;
		droidGap = (DroidGap) groupView.findViewById(R.id.dgWebView);
		imgHint = (HintImageView) groupView.findViewById(R.id.imgHint);
		// A skin change forces a fresh load; if the view is hidden, the cleared flag makes the
		// next showDroidGap load instead.
		onSkinChangedListener = new SkinManager.OnSkinChangedListener(fragment.getActivity()) {
			@Override
			public void onChanged() {
				isLoadUrl = false;
				if (isShowDroidGrop) {
					loadUrl();
				}
			}
		};
		SkinManager.getInstance().registerOnSkinChangedListener(onSkinChangedListener);
		return groupView;
	}

	/**
	 * Leaves isLoadUrl alone, so showing the view again does not reload a page that was already
	 * loaded.
	 */
	@Override
	public void hideDroidGap() {
		if (isShowDroidGrop) {
			DroidGapManager.removeDroidGap(droidGap);
			isShowDroidGrop = false;
		}
	}

	@Override
	public void onDestroyView() {
		if (onSkinChangedListener != null) {
			SkinManager.getInstance().unRegisterOnSkinChangedListener(onSkinChangedListener);
		}
	}
	
	@Override
	public void showDroidGap() {
		// Repeat calls do nothing. The DroidGap is registered with DroidGapManager before the page
		// load starts.
		if (!isShowDroidGrop) {
			DroidGapManager.addDroidGap(fragment, droidGap);
			if (!isLoadUrl) {
				loadUrl();
			}
			isShowDroidGrop = true;
		}
	}

}
