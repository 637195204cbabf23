/*
 * Shows a web page inside EmptyActivity and falls back to a hint view when the page cannot be
 * shown. show() puts the "url" extra on the launch intent, and createView reads it back from the
 * host activity's intent before calling loadUrl. loadUrl picks one of three states: the page
 * loads, the error hint shows, or the no-network hint shows, whose taps call loadUrl again.
 * imgHint and droidGap are both set in createView before the first loadUrl, because every path
 * through loadUrl and its two hint methods uses imgHint.
 */
package com.zenteza.crbtcool.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.telmerex.globalLibrary.framework.DroidGapManager;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.util.AppUtils;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

public class WebFragment extends BaseFragment implements
		EmptyActivity.IShowInEmptyActivity {

	private DroidGap droidGap;
	private String url;
	private HintImageView imgHint;

	private void loadUrl() {
		// A null or empty url, for example when the "url" extra was not passed, takes the same
		// error path as a failed page load.
		if (droidGap == null || TextUtils.isEmpty(url)) {
			loadUrlError();
		} else {
			if (NetworkUtil.isNetworkConnectivity(getSherlockActivity())) {
				// Hides a hint left over from an earlier no-network or error state, since a retry
				// from the hint comes back through here.
				imgHint.setVisibility(View.GONE);
				droidGap.loadUrl(url);
				// A new Handler is created on every successful call, so each retry replaces the
				// previous one.
				droidGap.setHandler(new Handler() {

					@Override
					public void handleMessage(Message msg) {
						// message 3 signals that the page failed to load
						if (msg.what == DroidGap.LOAD_ERROR) {
							loadUrlError();
						}
					}
				});
			} else {
				noNetwork();
			}
		}
	}

	/**
	 * Receives commands from the page. The only command handled is "finish", which closes the host
	 * screen when the listener's context is an Activity; any other command is ignored.
	 */
	public class WebListener extends DroidGap.DroidGapListener {
		@SuppressWarnings("unused")
		String mDialogFlag = null;

		public WebListener(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(String pCmd, String pParam) {
			if ("finish".equals(pCmd)) {
				if (context != null) {
					if (context instanceof Activity) {
						((Activity) context).finish();
					}
				}

			}
		}

		public void setDialogFlag(String pFlag) {
			mDialogFlag = pFlag;
		}
	}

	private void loadUrlError() {
		imgHint.setVisibility(View.VISIBLE);
		ResManager rm = ResManager.getInstance(getSherlockActivity());
		imgHint.setHintImage(rm.getDrawable(R.drawable.hint_loadurl_error));
		imgHint.setHintText(Html.fromHtml(
				rm.getString(R.string.hint_loadurl_error)).toString());
		imgHint.setBackgroundDrawable(AppUtils.getSkinDrawable(
				getSherlockActivity(), "MAIN_BG"));
		// Unlike noNetwork, this state registers no retry listener.
		imgHint.setOnClickListener(null);
	}

	private void noNetwork() {
		imgHint.setVisibility(View.VISIBLE);
		ResManager rm = ResManager.getInstance(getSherlockActivity());
		imgHint.setHintImage(rm.getDrawable(R.drawable.hint_no_network));
		imgHint.setHintText(Html.fromHtml(
				rm.getString(R.string.hint_no_network)).toString());
		imgHint.setBackgroundDrawable(AppUtils.getSkinDrawable(
				getSherlockActivity(), "MAIN_BG"));
		// One listener is shared by the hint's text and image, so tapping either one retries
		// loadUrl.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadUrl();
			}
		};
		imgHint.setTextHintOnClickListener(listener);
		imgHint.setImageHintOnClickListener(listener);
	}

	public static void show(Context context, String title, String url) {
		Intent intent = new Intent(context, EmptyActivity.class);
		intent.putExtra("className", WebFragment.class.getName());
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		// Lets a non-Activity context, such as a service or the application, start the screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public View createView() {

		View webView = SkinManager.getInstance().layoutInflate(
				getSherlockActivity(), R.layout.webview);
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		imgHint = (HintImageView) webView.findViewById(R.id.imgHint);
		droidGap = (DroidGap) webView.findViewById(R.id.dgWebView);
		DroidGapManager.addDroidGap(getSherlockActivity(), droidGap);
		droidGap.addListener(new WebListener(getSherlockActivity()));
		// Gives null when the extra is missing, which loadUrl then treats as an error.
		url = getSherlockActivity().getIntent().getStringExtra("url");
		loadUrl();
		AppUtils.initActionBar(getSherlockActivity().getSupportActionBar());
		// Needed for onOptionsItemSelected to receive the action bar's home tap.
		setHasOptionsMenu(true);
		return webView;
	}

	@Override
	public Fragment getFragment() {
		return new WebFragment();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close the page
			getSherlockActivity().finish();
			break;
		default:
			// Other items go to the superclass, and its result is returned unchanged.
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void setSkin() {
		AppUtils.initActionBar(getSherlockActivity().getSupportActionBar());
		SkinManager sm = SkinManager.getInstance();
		sm.setStyle(imgHint, "MAIN_BG");
	}
}
