/*
 * Vertical container with a status text above a 153dp VoiceRecordDialView that does the recording.
 * An inner listener is registered on the dial; on each recorder event it first sets the status
 * text, then forwards the event to the listener given through setOnRecordVoiceListener, if any.
 * start, finish and onError are posted to the view's UI thread, while onReset runs on the calling
 * thread. The public record methods delegate straight to the dial.
 */
package com.telmerex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.telmerex.util.ViewUtil;
import com.zenteza.crbtcool.ui.ImusicApplication;

import java.io.File;

public class VoiceRecordContainerView  extends LinearLayout{

	public VoiceRecordDialView recordView;
	public TextView txtMsg;
	/**
	 * Outside listener; null until set, and every forward checks for null.
	 */
	private OnRecordVoiceListener mOnRecordVoiceListener;
	/**
	 * Internal relay registered on recordView; not exposed.
	 */
	private OnRecordVoiceListener recordListener;
	
	/**
	 * Both strings are resolved from the application instance during field initialisation, which
	 * runs before init, so init can show strNormal.
	 */
	private String strNormal=ImusicApplication.getInstence().getString(R.string.touch_begin);
	private String strRecording=ImusicApplication.getInstence().getString(R.string.recording_touch_end);
	
	public VoiceRecordContainerView(Context context) {
		super(context);
		init();
	}

	public VoiceRecordContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	@SuppressLint("NewApi")
	public VoiceRecordContainerView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		init();
	}
	private  void init(){
		setBackgroundResource(R.drawable.record_bg);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		txtMsg=new TextView(getContext());
		addView(txtMsg);
		txtMsg.setTextColor(Color.rgb(108, 108, 108));
		txtMsg.setText(strNormal);
		txtMsg.setGravity(Gravity.CENTER);
		txtMsg.setTextSize(14);
		// The cast works because addView inside this LinearLayout gives the text
		// LinearLayout.LayoutParams.
		LinearLayout.LayoutParams  params=(LayoutParams) txtMsg.getLayoutParams();
		params.width=LayoutParams.MATCH_PARENT;
		params.height=LayoutParams.WRAP_CONTENT;
		params.topMargin=ViewUtil.dip2px(getContext(), 20);
		params.bottomMargin=ViewUtil.dip2px(getContext(), 6);
		params.leftMargin=0;
		params.rightMargin=0;
		
		recordView=new VoiceRecordDialView(getContext());
		addView(recordView);
		recordView.setPadding(0, 0, 0, 0);
		// Dial is fixed at 153dp square.
		recordView.getLayoutParams().width=ViewUtil.dip2px(getContext(), 153);
		recordView.getLayoutParams().height=ViewUtil.dip2px(getContext(), 153);
		
		recordListener=new OnRecordVoiceListener(){

			@Override
			public void finish(final File recordFile) {
				// post runs the update on this view's UI thread, where TextView changes belong,
				// after the current event.
				post(new Runnable() {
					@Override
					public void run() {
						txtMsg.setText(strNormal);
						if(mOnRecordVoiceListener != null) {
							mOnRecordVoiceListener.finish(recordFile);
						}
					}
				});
			}

			@Override
			public void onError(final int errorType, final String errorMsg) {
				post(new Runnable() {
					@Override
					public void run() {
						// The text returns to the idle prompt on errors as well as on finish.
						txtMsg.setText(strNormal);
						if(mOnRecordVoiceListener != null) {
							mOnRecordVoiceListener.onError(errorType, errorMsg);
						}
					}
				});
			}

			@Override
			public void onReset() {
				// Not posted, so this text change and forward happen on whatever thread calls
				// onReset.
				txtMsg.setText(strNormal);
				if(mOnRecordVoiceListener != null) {
					mOnRecordVoiceListener.onReset();
				}
				
			}

			@Override
			public void start() {
				post(new Runnable() {
					@Override
					public void run() {
						// Shows the recording prompt before telling the outside listener.
						txtMsg.setText(strRecording);
						if(mOnRecordVoiceListener != null) {
							mOnRecordVoiceListener.start();
						}
					}
				});
			}};
			recordView.setOnRecordVoiceListener(recordListener);
			
	}
	
	public boolean isRecording(){
		// recordView is set in init, so after construction this reports the dial's state; the null
		// branch gives false.
		return recordView!=null?recordView.isRecording():false;
	}
			
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only calls the base layout.
		super.onLayout(changed, l, t, r, b);
	}
	
	public void resetRecord(){
		recordView.resetRecord();
	}

	public void setOnRecordVoiceListener(OnRecordVoiceListener mOnRecordVoiceListener) {
		this.mOnRecordVoiceListener = mOnRecordVoiceListener;
	}
	
	public void setStateMsg(String msg){
		if(txtMsg!=null){
			txtMsg.setText(msg);
		}
	}
	
	public void startRecord(){
		recordView.startRecord();
	}
	
	public void stopRecord(){
		// Stopping maps to the dial's endRecord.
		recordView.endRecord();
	}
	

	/**
	 * Callback contract for recording events; subclasses must implement all four methods.
	 */
	public static abstract class OnRecordVoiceListener {
		public abstract void finish(File recordFile);
		
		/**
		 * Values passed as the type argument of onError.
		 */
		public  static final  int  ERROR_MORE_ONE=1;
		public  static final  int  ERROR_UNKNOWN=2;
		public abstract void onError(int type,String msgs);
		
		
		public abstract void onReset();
		
		public abstract void start();
	}
	
}
