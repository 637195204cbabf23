/*
 * Builds the main player screen: a ViewPager with a circle indicator whose pages are built lazily
 * by PlayerViewAdapter. The config value isShowMusicinfo decides the layout: 1 gives three pages
 * (web information, image and lyric, lyrics), anything else gives two (image and lyric, lyrics).
 * Each page object is kept in viewList so onDestroyView can forward to it. Selecting a page shows
 * or hides the web information view through iDroidGap.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.telmerex.net.NetConfig;
import com.telmerex.util.AppUtils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.TitleProvider;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ICreateViewIntoFragment;
import com.zenteza.crbtcool.ui.IDroidGap;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认显示的播放界面
 * 
 */
public class PlayerViewMain implements ICreateViewIntoFragment {

	/**
	 * Set only when the web information page is built, which happens only in the three-page
	 * layout; it is null otherwise, so page changes then do nothing.
	 */
	private IDroidGap iDroidGap;
	/**
	 * Every page object the adapter created, so onDestroyView can forward to each one.
	 */
	private final List<ICreateViewIntoFragment> viewList = new ArrayList<ICreateViewIntoFragment>();

	@Override
	public View createView(Fragment fragment) {
		View view = SkinManager.getInstance().layoutInflate(fragment.getActivity(), R.layout.playview_online_local_main);
		Drawable skinDrawable = AppUtils.getSkinDrawable(fragment.getActivity(), "MAIN_BG");
		if (skinDrawable != null) {
			view.setBackgroundDrawable(skinDrawable);
			view.findViewById(R.id.flTop).setBackgroundDrawable(skinDrawable);
		}
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.playerPager);
		viewPager.setAdapter(new PlayerViewAdapter(fragment));
		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicatorPlayer);
		indicator.setViewPager(viewPager);
		// With three pages the pager starts on page 1, and with two on page 0; both are the image
		// and lyric page.
		if(NetConfig.getIntConfig("isShowMusicinfo", 0) == 1){
			indicator.setCurrentItem(1);
		}else{
			indicator.setCurrentItem(0);
		}
		
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if(iDroidGap != null){
						// Page 0 is the web page in the three-page layout: selecting it registers
						// and loads the web view, and any other page removes it.
						if(position == 0){
							iDroidGap.showDroidGap();
						}else{
							iDroidGap.hideDroidGap();
						}
		        }
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		for (ICreateViewIntoFragment viewItem : viewList) {
			viewItem.onDestroyView();
		}
	}

	private class PlayerViewAdapter extends PagerAdapter implements TitleProvider {
		private final Fragment fragment;

		public PlayerViewAdapter(Fragment fragment) {
			super();
			this.fragment = fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// instantiateItem tags each view with its position's title, keyed by the view's own
			// id. A view whose tag equals the title of the position being destroyed stays in the
			// container, while untagged or mismatched views are removed.
			if(object instanceof View){
				View v = (View) object;
				Object tag = v.getTag(v.getId());
				if (tag instanceof String) {
					if (!getTitle(position).equals(tag)) {
						container.removeView((View) object);
					}
				}else {
					container.removeView((View) object);
				}
			}
		}

		@Override
		public int getCount() {
			// Reads the config on each call: a value of 1 gives three pages and anything else two.
			if(NetConfig.getIntConfig("isShowMusicinfo", 0) == 1){
				return 3;
			}else{
				return 2;
			}
		}

		@Override
		public String getTitle(int position) {
			return String.valueOf(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Once the container holds as many children as there are pages, no more pages are
			// built; for example, with three pages, after positions 0, 1 and 2 are added, any
			// further call returns null.
			if (container.getChildCount() >= getCount()) {
				return null;
			}

			View view = null;
			if (getCount() > 2) {
				switch (position) {
				case 0: {
					MusicInformation musicInformation = new MusicInformation();
					view = musicInformation.createView(fragment);
					iDroidGap = (IDroidGap) musicInformation;
					viewList.add(musicInformation);
				}
					break;
				case 1: {
					MusicImageAndLyric imageAndLyric = new MusicImageAndLyric();
					view = imageAndLyric.createView(fragment);
					viewList.add(imageAndLyric);
				}
					break;
				case 2: {
					MusicLyricFragment musicLyricFragment = new MusicLyricFragment();
					view = musicLyricFragment.createView(fragment);
					viewList.add(musicLyricFragment);
				}
					break;
				}
			} else {
				switch (position) {
				case 0: {
					MusicImageAndLyric imageAndLyric = new MusicImageAndLyric();
					view = imageAndLyric.createView(fragment);
					viewList.add(imageAndLyric);
				}
					break;
				case 1: {
					MusicLyricFragment musicLyricFragment = new MusicLyricFragment();
					view = musicLyricFragment.createView(fragment);
					viewList.add(musicLyricFragment);
				}
					break;

				}
			}

			if (view != null) {
				container.addView(view);
				// The tag is stored under the view's own id, which is the key destroyItem reads
				// back.
				view.setTag(view.getId(), getTitle(position));
			}

			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
