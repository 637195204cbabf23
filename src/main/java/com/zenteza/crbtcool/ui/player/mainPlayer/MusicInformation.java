/*
 * Shows a web page for the currently playing song inside a DroidGap view, and swaps in a hint
 * image when loading fails or the network is down. Tapping the hint retries the load. The pager
 * calls showDroidGap and hideDroidGap, and a play-model listener registered in createView triggers
 * a reload when the song changes. The two flags isLoadUrl and isLoadError decide whether a call to
 * loadUrl fetches the page again. createView must run first, because it sets the fragment and the
 * views that every other method uses.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;

import com.telmerex.globalLibrary.framework.DroidGapManager;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.model.PlayModel;
import com.telmerex.util.AppUtils;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ICreateViewIntoFragment;
import com.zenteza.crbtcool.ui.IDroidGap;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.ImusicApplication.PlayModelChangeListener;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

/**
 * 音乐详情
 * 
 */
public class MusicInformation implements ICreateViewIntoFragment,IDroidGap {
	
	private Fragment fragment;
	private DroidGap droidGap;
	private HintImageView imgHint;
	
	/**
	 * True only after a page finished loading without an error; while it is true, loadUrl skips
	 * reloading. It is cleared by a play model change, a load error or having no network.
	 */
	private boolean isLoadUrl;
	/**
	 * Whether the web view is registered with DroidGapManager; it stops showDroidGap from adding
	 * twice and tells the play model listener whether to reload now or wait.
	 */
	private boolean isShowDroidGrop;
	
	private final PlayModelChangeListener playModelChangeListener = new PlayModelChangeListener() {
		
		@Override
		public void playModelChange(PlayModel playModel) {
			if (playModel == null) return;
			
			// A new song clears the loaded flag so its page is fetched; when the page is hidden,
			// the load waits until showDroidGap runs.
			isLoadUrl = false;
			if (isShowDroidGrop) {
				loadUrl();
			}
		}
	};
	
	private void loadUrl(){
		// Reset on every attempt, so a finish message from this load can set isLoadUrl unless an
		// error arrives first.
		isLoadError = false;
		if(droidGap != null){

			// These run on every call, before the already-loaded check, and any exception is only
			// printed so the load still goes ahead.
			try {
				droidGap.clearHistory();	//clear webview history
				droidGap.clearCache();  //clear webview Cache
				droidGap.cancelLoadUrl();  //cancel loading
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			if (NetworkUtil.isNetworkConnectivity(fragment.getActivity())) {
				if (!isLoadUrl) {
					PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
					// Without a play model or URL the method returns and leaves both views as they
					// are.
					if (playModel == null || TextUtils.isEmpty(playModel.playInfoUrl)) return;
					if (URLUtil.isNetworkUrl(playModel.playInfoUrl)) {
						imgHint.setVisibility(View.GONE);
						droidGap.setVisibility(View.VISIBLE);
						
						// A fresh handler is set for each load and replaces the previous one.
						droidGap.setHandler(new Handler() {
							
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == DroidGap.LOAD_ERROR) {	// load error
									loadUrlError();
								} else if (msg.what == DroidGap.LOAD_PAGE_FINISHED) {	// page finished
									System.out.println("===>>>LOAD_PAGE_FINISHED<<<" + msg.obj);
									// If LOAD_ERROR arrived first, isLoadError stays true and
									// isLoadUrl stays false, so the next tap or show reloads.
									if (!isLoadError) {
										isLoadUrl = true;
									}
								}
							}
						});
						droidGap.loadUrl(playModel.playInfoUrl);
					} else {
						// URLUtil.isNetworkUrl accepts only http and https, so any other URL is
						// shown as a load error.
						loadUrlError();
					}
				}
			} else {
				noNetwork();
			}
		}
	}
	
	private boolean isLoadError = false;
	/**
	 * Hides the web view and shows the hint with the load-error picture and text; the text
	 * resource is parsed as HTML and flattened to plain text. Every click target of the hint
	 * retries through loadUrl.
	 */
	private void loadUrlError(){
		isLoadError = true;
		isLoadUrl = false;
		imgHint.setVisibility(View.VISIBLE);
		droidGap.setVisibility(View.GONE);
		ResManager resManager = ResManager.getInstance(fragment.getActivity());
		imgHint.setHintImage(resManager.getDrawable(R.drawable.hint_loadurl_error));
		imgHint.setHintText(Html.fromHtml(resManager.getString(R.string.hint_loadurl_error)).toString());
		imgHint.setBackgroundDrawable(AppUtils.getSkinDrawable(imgHint.getContext(), "MAIN_BG"));
		imgHint.setOnClickListener(imgHintClickListener);
		imgHint.setImageHintOnClickListener(imgHintClickListener);
		imgHint.setTextHintOnClickListener(imgHintClickListener);
	}
	
	/**
	 * Same as loadUrlError but with the no-network picture and text.
	 */
	private void noNetwork(){
		isLoadError = true;
		isLoadUrl = false;
		imgHint.setVisibility(View.VISIBLE);
		droidGap.setVisibility(View.GONE);
		ResManager resManager = ResManager.getInstance(fragment.getActivity());
		imgHint.setHintImage(resManager.getDrawable(R.drawable.hint_no_network));
		imgHint.setHintText(Html.fromHtml(resManager.getString(R.string.hint_no_network)).toString());
		imgHint.setBackgroundDrawable(AppUtils.getSkinDrawable(imgHint.getContext(), "MAIN_BG"));
		imgHint.setOnClickListener(imgHintClickListener);
		imgHint.setImageHintOnClickListener(imgHintClickListener);
		imgHint.setTextHintOnClickListener(imgHintClickListener);
	}
	
	
	OnClickListener imgHintClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			loadUrl();
		}
	};
	
	//////////////////
	////////////////ICreateViewIntoFragment
	////////////////
	@Override
	public View createView(Fragment fragment) {
		View view = SkinManager.getInstance().layoutInflate(fragment.getActivity(), R.layout.webview);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);
		
		// loadUrl and the hint methods read fragment and imgHint, so createView has to run before
		// them.
		this.fragment = fragment;
		droidGap = (DroidGap) view.findViewById(R.id.dgWebView);
		imgHint = (HintImageView) view.findViewById(R.id.imgHint);
		ResManager.getInstance(fragment.getActivity()).setBackground(imgHint, "app_bg_color");
		
		// Removed again in onDestroyView; while it is registered, song changes reach
		// playModelChange.
		ImusicApplication.getInstence().playModelChangeListenerList.add(playModelChangeListener);
		return view;
	}
	
	@Override
	public void hideDroidGap() {
		DroidGapManager.removeDroidGap(droidGap);
		isShowDroidGrop = false;
	}

	@Override
	public void onDestroyView() {
		ImusicApplication.getInstence().playModelChangeListenerList.remove(playModelChangeListener);
		
	}

	@Override
	public void showDroidGap() {
		if (!isShowDroidGrop) {
			DroidGapManager.addDroidGap(fragment, droidGap);
			loadUrl();
			
			isShowDroidGrop = true;
		}
	}

}
