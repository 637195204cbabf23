/*
 * Shows a full-screen, swipeable tour of five guide images, then opens IMusicMainActivity.
 * onCreate builds a ViewPager with MyAdapter and records in shared preferences that the guide was
 * shown. MyPageChangeListener keeps currentIndex in step with the visible page. Both exits go
 * through gotoMain: the button on the last page, and a long leftward fling on that page.
 * GuideViewTouch detects the fling from every touch routed through dispatchTouchEvent before the
 * pager sees it.
 */
package com.zenteza.crbtcool.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.util.SharedPreferencesUtil;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.base.BaseActivity;
import com.zenteza.crbtcool.ui.skin.ResManager;

public class GuideActivity extends BaseActivity {
	private ViewPager viewPager;
	private int currentIndex;
	private GestureDetector gestureDetector;
	/**
	 * Minimum horizontal fling distance, a third of the screen width: 360 px on a 1080 px-wide
	 * display.
	 */
	private int flaggingWidth;
	
	@Override
	protected void setSkin() {
		
	}
	/**
	 * Pages are built lazily and found again by their Integer tag, so a page requested twice is
	 * reused instead of being added again.
	 */
	private class MyAdapter extends PagerAdapter{
		private final int[] imgIdArr = new int[] { R.drawable.guide_1,
				R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4,R.drawable.guide_5 };
		
		@Override
		public int getCount() {
			
			return imgIdArr.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
 
		public Object instantiateItem(ViewGroup container, int position) {
			View view = container.findViewWithTag(position);
			if(view==null){
				// Every page but the last is a plain ImageView; the last (index 4) wraps its image
				// in a RelativeLayout so a start button can sit on top.
				if(position<imgIdArr.length-1){
					view=new ImageView(GuideActivity.this);
					view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					view.setBackgroundDrawable(ResManager.getInstance(GuideActivity.this).getDrawable(imgIdArr[position]));
				}
				else{
					view=new RelativeLayout(GuideActivity.this);
					
					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					view.setLayoutParams(params);
					ImageView img = new ImageView(GuideActivity.this);
					img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					img.setBackgroundDrawable(ResManager.getInstance(GuideActivity.this).getDrawable(imgIdArr[position]));
					((ViewGroup) view).addView(img, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					
					Button btn = new Button(GuideActivity.this);
					// A bottom margin of one tenth of the screen height lifts the button off the
					// edge, e.g. 192 px on a 1920 px-tall screen.
					int paddingH = PhoneUtil.getInstance(GuideActivity.this)
							.getScreenInfo().heightPixels / 10;
					params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					((android.widget.RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					((android.widget.RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_HORIZONTAL);
					((android.widget.RelativeLayout.LayoutParams) params).bottomMargin=paddingH;
					btn.setLayoutParams(params);
					((ViewGroup) view).addView(btn);
					btn.setBackgroundDrawable(ResManager.getInstance(GuideActivity.this).getDrawable(R.drawable.start_imusic));
					btn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							gotoMain();
						}
					});
				}
				view.setTag(position);
				container.addView(view);
			}
			return view;
		}
 
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof View) {
				View view = (View) object;
				// Only a view whose tag equals the position is removed, matching the tag set in
				// instantiateItem.
				if (view.getTag() instanceof Integer
						&& (Integer) view.getTag() == position) {
					container.removeView((View) object);
				}
			}
		}
 
	}
	@Override
	protected void onCreate() {
		if(getSupportActionBar()!=null) getSupportActionBar().hide();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		flaggingWidth = dm.widthPixels / 3;
		gestureDetector = new GestureDetector(new GuideViewTouch());
		
		viewPager = new ViewPager(this);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		viewPager.setLayoutParams(layoutParams);
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		setContentView(viewPager);
		// Stores showGuide=true in the "imusic" preferences as soon as the guide opens, whether or
		// not the user reaches the end.
		SharedPreferencesUtil.setConfig(this, "imusic", "showGuide", true);
	}
	

	private class MyPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			currentIndex = arg0;
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed so nothing opens over the guide.
		if (KeyEvent.KEYCODE_MENU == keyCode) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector reports the gesture handled (the exit fling), the event becomes
		// ACTION_CANCEL before reaching the pager, so the pager drops the drag instead of also
		// scrolling.
		if (gestureDetector.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}

	private class GuideViewTouch extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				
				// Flings count only on the last page; getCount()-1 is 4 here.
				if (currentIndex == viewPager.getAdapter().getCount()-1) {
					// Needs a mostly horizontal gesture whose start X exceeds its end X by at
					// least flaggingWidth, a right-to-left swipe. With flaggingWidth 360, x=900 to
					// x=500 qualifies (400 px), but 900 to 600 does not.
					if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY()
							- e2.getY())
							&& ((e1.getX() - e2.getX() <= -flaggingWidth || e1
									.getX() - e2.getX() >= flaggingWidth)&&e1.getX() - e2.getX()>=flaggingWidth)) {
						gotoMain();
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
	private void gotoMain(){
		// Posted with a 150 ms delay on the main looper so the click or fling completes first.
		// CLEAR_TOP drops activities above an existing main activity, and finish removes the guide
		// from the back stack.
		new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Intent intent = new Intent(GuideActivity.this,
						IMusicMainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.loading_in, R.anim.loading_out);
				finish();
			};
		}.sendEmptyMessageDelayed(0, 150);
	}
}
