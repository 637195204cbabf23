/*
 * Builds the footer shown under a paged list: an auto-load row with a spinner and text, a
 * tap-to-load row with a borderless button, and a no-more-data row, each 40dp high, stacked in one
 * transparent layout. A state arrives either through setState or as a JSON message with an integer
 * "state" key. refreshView then sets the rows' visibility from that state and the auto-more flag.
 * getView ends by applying the current state, so a state set before the views exist is kept and
 * shown once they are built.
 */
package com.telmerex.view.paginatorListView;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.telmerex.util.ViewUtil;
import com.telmerex.module.ViewModule;

import org.json.JSONException;
import org.json.JSONObject;

public class ListViewLoadFooter extends ViewModule{
	/**
	 * These are the four states accepted by setState and the "state" key; refreshView matches no
	 * branch for any other value and leaves visibility as it was.
	 */
	public static final int STATE_NORMAL=0;
	public static final int STATE_COMPLETED=1;
	public static final int STATE_LOADING=2;
	public static final int STATE_GONE=3;
	
	/**
	 * Chooses the row shown in STATE_NORMAL: true shows the auto-load spinner, false shows the
	 * tap-to-load button.
	 */
	private boolean isAutoMore=true;
	
	public int currentState=STATE_NORMAL;
	private LinearLayout loadingView;
	private LinearLayout completeView;
	private LinearLayout manuLoadView;

	@Override
	public String getVersion() {
		return "0";
	}

	@Override
	public String getName() {
		return "ListViewLoadFooter";
	}

	@Override
	protected View getView() {
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setBackgroundColor(Color.TRANSPARENT);
		//自动加载的View
		loadingView = new LinearLayout(context);
		// Each row and child is also registered in id2view under a string key; refreshView reaches
		// the three rows through the fields instead.
		id2view.put("autoLoad", loadingView);
		mainLayout.addView(loadingView);
		loadingView.setGravity(Gravity.CENTER);
		// The params are read after addView, which gives the child default LinearLayout params to
		// resize here.
		loadingView.getLayoutParams().height = ViewUtil.dip2px(context, 40);
		loadingView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		
		ProgressBar progressBar = new ProgressBar(context);
		id2view.put("autoLoadProgress", progressBar);
		loadingView.addView(progressBar);
		LayoutParams params = progressBar.getLayoutParams();
		params.width=ViewUtil.dip2px(context, 25);
		params.height=ViewUtil.dip2px(context, 25);
		
		TextView loadingText = new TextView(context);
		id2view.put("autoLoadText", loadingText);
		loadingView.addView(loadingText);
		loadingText.setText(R.string.let_music_fly);
		loadingText.setTextColor(Color.argb(255, 128, 128, 128));
		// The cast works because LinearLayout's child params extend MarginLayoutParams.
		MarginLayoutParams marginLayoutParams = (MarginLayoutParams) loadingText.getLayoutParams();
		marginLayoutParams.leftMargin=ViewUtil.dip2px(context, 15);
		
		//点击加载的View
		manuLoadView = new LinearLayout(context);
		id2view.put("manuLoad", manuLoadView);
		mainLayout.addView(manuLoadView);
		manuLoadView.setGravity(Gravity.CENTER);
		manuLoadView.getLayoutParams().height = ViewUtil.dip2px(context, 40);
		manuLoadView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		
		Button manuLoadButton = new Button(context);
		id2view.put("manuLoadButton", manuLoadButton);
		manuLoadView.addView(manuLoadButton);
		manuLoadButton.setText(R.string.click_load_more);
		manuLoadButton.setBackgroundDrawable(null);
		manuLoadButton.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		manuLoadButton.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		
		//加载完成的View
		completeView = new LinearLayout(context);
		id2view.put("complete", completeView);
		mainLayout.addView(completeView);
		completeView.setBackgroundColor(Color.TRANSPARENT);
		completeView.getLayoutParams().height = ViewUtil.dip2px(context, 40);
		completeView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		completeView.setGravity(Gravity.CENTER);
		
		TextView completeText = new TextView(context);
		id2view.put("completeText", completeText);
		completeView.addView(completeText);
		completeText.setBackgroundColor(Color.TRANSPARENT);
		completeText.setText(R.string.no_more_data);
		
		refreshView();
		return mainLayout;
	}

	@Override
	public JSONObject onMessageIn(JSONObject param) throws JSONException {
		JSONObject result = new JSONObject();
		// getInt throws JSONException when "state" is missing or not numeric, so no result is
		// returned in that case.
		int state = param.getInt("state");
		setState(state);
		result.put("result", true);
		return result;
	}

	@Override
	public void onLoadViewFinished() {
		Log.d("ViewModule","ListViewLoadFooter load finished");
	}
	
	public void setAutoMore(boolean auto){
		isAutoMore=auto;
		refreshView();
	}
	
	public void refreshView(){
		Log.d("//", "////// refreshView() currentState:"+currentState);
		if(currentState==STATE_NORMAL){
			if(isAutoMore){
				loadingView.setVisibility(View.VISIBLE);
				completeView.setVisibility(View.GONE);
				manuLoadView.setVisibility(View.GONE);
			}else{
				loadingView.setVisibility(View.GONE);
				completeView.setVisibility(View.GONE);
				manuLoadView.setVisibility(View.VISIBLE);
			}
		}
		else if(currentState==STATE_LOADING){
			loadingView.setVisibility(View.VISIBLE);
			completeView.setVisibility(View.GONE);
			manuLoadView.setVisibility(View.GONE);
		}
		else if(currentState==STATE_COMPLETED){
			loadingView.setVisibility(View.GONE);
			manuLoadView.setVisibility(View.GONE);
			completeView.setVisibility(View.GONE);
		}
		else if(currentState==STATE_GONE){
			loadingView.setVisibility(View.GONE);
			manuLoadView.setVisibility(View.GONE);
			completeView.setVisibility(View.GONE);
		}
	}
	
	public void setState(int state){
		currentState=state;
		// The rows are touched only when hasInitView reports true; otherwise the stored state is
		// picked up by the refreshView call at the end of getView.
		if(hasInitView()){
			refreshView();
		}
	}
}
