/*
 * Main screen. onCreate puts a MainFragment into R.id.fmMiniOther, and the first onResume after
 * each onCreate posts startServiceHandler: an upgrade check, InformationService start and a
 * loading-data check. MainFragment inflates a skinned layout with a tab ViewPager and
 * TabPageIndicator. MainTabAdapter builds each tab once, as a native view (MyselfMainView,
 * LifeMain) or as a ViewModuleProxy driven by JSON messages. The fragment's onPause and onResume
 * swap MessageHint views and forward activityOnPause or activityOnResume to every loaded module.
 */
package com.zenteza.crbtcool.ui;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.telmerex.globalLibrary.framework.DroidGapManager;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.imusic.service.LoadingDataManager;
import com.telmerex.imusic.service.ShortcutService;
import com.telmerex.module.ModuleManager;
import com.telmerex.module.ViewModuleProxy;
import com.telmerex.module.db.entity.ModuleEntity;
import com.telmerex.net.imusic.element.Catalog;
import com.telmerex.util.AppUpgrade;
import com.telmerex.util.URLUtils;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.MessageHint;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.life.LifeMain;
import com.zenteza.crbtcool.ui.myself.MyselfMainView;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicDownload;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMusicMainActivity extends MainActivity {
	/******************************************************
	 * 主页Activity，内容由MainFragment承载，主要使用ViewPager
	 *******************************************************/
	private static boolean isFirstRun = true;

	private Handler startServiceHandler = new Handler() {
		public void handleMessage(Message msg) {
			AppUpgrade.upgrade(IMusicMainActivity.this,false);
			InformationService.start(IMusicMainActivity.this, 0);
			LoadingDataManager manager=new LoadingDataManager(IMusicMainActivity.this);
			manager.checkLoadingData();
		};
	};

	public static class MainFragment extends BaseFragment {
		private MyselfMainView myselfMain;
		private ViewPager pager;
		private TabPageIndicator tabs;
		private View view = null;

		private View mainAd;
		private View msgNotification;

		private boolean isShowAd;

		@Override
		public View createView() {
			view = SkinManager.getInstance().layoutInflate(
					getSherlockActivity(), R.layout.main);
			pager = (ViewPager) view.findViewById(R.id.mainPager);
			pager.setAdapter(new MainTabAdapter());
			// Opens on tab 1 rather than tab 0, and the indicator is set to the same index so both
			// agree.
			pager.setCurrentItem(1);
			tabs = (TabPageIndicator) view.findViewById(R.id.mainTabs);
			tabs.setViewPager(pager);
			tabs.setCurrentItem(1);
			tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int arg0) {
					// iDroidGap stays null until tab 3 is built. After that, tab 3 shows its
					// DroidGap and every other tab hides it.
					if(iDroidGap!=null){
						if(arg0==3) iDroidGap.showDroidGap();
						else iDroidGap.hideDroidGap();
					}
					// Landing on tab 0 refreshes the shortcut descriptions.
					if(arg0==0){
						View child = pager.getChildAt(0);
						ShortcutService.getInstance(view.getContext()).refreshShortcutDesc();
					}
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
			mainAd = view.findViewById(R.id.msgBottom);
			msgNotification = view.findViewById(R.id.msgNotification);
			return view;
		}
		
		@Override
		public void onPause() {
			super.onPause();
			// Slots 0 and 1 are registered again in onResume, so MessageHint holds these views
			// only while the fragment is resumed.
			MessageHint.removeView(0);
			MessageHint.removeView(1);
			// The JSON message is built only when a ViewModuleProxy child exists; the same string
			// then goes to each one.
			org.json.JSONObject json=null;
			for(int i =0;i<pager.getChildCount();i++){
				View child = pager.getChildAt(i);
				if(child instanceof ViewModuleProxy){
					if(json==null) {
						json=new org.json.JSONObject();
						try {
							json.put("action", "activityOnPause");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					((ViewModuleProxy) child).sendMsgToModule(json.toString());
				}
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			getSherlockActivity().getSupportActionBar().hide();
			MessageHint.addMsgView(msgNotification,1);
			MessageHint.addMsgView(mainAd, 0);
			String adUrl = URLUtils.geturl(getSherlockActivity(),6);
			// The ad loads at most once per fragment instance, and only with a non-empty URL and a
			// network connection. The DroidGap is registered with DroidGapManager just around the
			// showWebAd call.
			if(!isShowAd&&!TextUtils.isEmpty(adUrl)&& NetworkUtil.isNetworkConnectivity(getSherlockActivity())){
				 DroidGap view= (DroidGap) mainAd.findViewById(R.id.wvMsg);
				 DroidGapManager.addDroidGap(this, view);
				MessageHint.showWebAd(adUrl, true, false);
				DroidGapManager.removeDroidGap(view);
				isShowAd=true;
			}
			// Resuming while tab 0 shows refreshes shortcut descriptions, the same as selecting
			// that tab.
			if(pager.getCurrentItem()==0){
				Log.d("//", "//// shortcut onResume");
				ShortcutService.getInstance(getActivity()).refreshShortcutDesc();
			}
			org.json.JSONObject json=null;
			for(int i =0;i<pager.getChildCount();i++){
				View child = pager.getChildAt(i);
				if(child instanceof ViewModuleProxy){
					if(json==null) {
						json=new org.json.JSONObject();
						try {
							json.put("action", "activityOnResume");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					((ViewModuleProxy) child).sendMsgToModule(json.toString());
				}
			}
		}

		/**
		 * Has one page per entry of R.array.mainTabTitles. Each page is tagged with its title so
		 * instantiateItem can find it again, and destroyItem keeps pages whose tag matches.
		 */
		private class MainTabAdapter extends PagerAdapter implements
				TitleProvider {
			private String[] mainTabTitles = null;

			public MainTabAdapter() {
				mainTabTitles = ResManager.getInstance(getSherlockActivity())
						.getStringArray(R.array.mainTabTitles);
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return mainTabTitles == null ? 0 : mainTabTitles.length;
			}

			@Override
			public String getTitle(int position) {
				return mainTabTitles == null ? "" : mainTabTitles[position];
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A reused page that is a ViewModuleProxy not yet initialized is initialized
				// before it is returned.
				View view = container.findViewWithTag(getTitle(position));
				if (view != null && view instanceof ViewModuleProxy
						&& !((ViewModuleProxy) view).isInitialized()) {
					((ViewModuleProxy) view).initViewModule(null, null, true);
				}
				if(view==null){
					// Positions 0 and 3 are native views and 1 and 2 are module proxies; any
					// further title index falls back to another MyselfMainView.
					switch (position) {
					case 0:
						myselfMain = new MyselfMainView();
						view=myselfMain.createView(MainFragment.this);
						break;
					case 1:
						// Uses the default module for slot -1; without one, a proxy is created
						// under a timestamp name with version "0".
						ModuleEntity defaultModuleInfo = ModuleManager.getResDefaultModule(getActivity(), -1, true);
						if(defaultModuleInfo!=null){
							view = ModuleManager.getViewModuleProxy(getActivity(),defaultModuleInfo.name,defaultModuleInfo.version);
						}
						else{
							view = ModuleManager.getViewModuleProxy(getActivity(),String.valueOf(System.currentTimeMillis()),"0");
						}
						((ViewModuleProxy)view).initViewModule(null, null, true);
						// If the application holds child catalogs of the catalog named "在线", they
						// are sent as setData with their JSON; otherwise getModuleData asks the
						// module to fetch its own data.
						List<Catalog> catalogs=getOnlineCatalogs("在线");
						org.json.JSONObject json=new org.json.JSONObject();
						if(catalogs!=null&&catalogs.size()>0){
							
							try {
								json.put("action", "setData");
								JSONArray array=new JSONArray();
								for(Catalog catalog:catalogs){
									array.put(catalog.toJSON(null));
								}
								json.put("data", array);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						else{
							try {
								json.put("action", "getModuleData");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						((ViewModuleProxy)view).sendMsgToModule(json.toString());
						SkinManager.getInstance().setStyle(view, "MAIN_BG");	
						break;
					case 2:
						// Same steps as position 1, with slot -2 and the catalogs under "搜索".
						defaultModuleInfo = ModuleManager.getResDefaultModule(getActivity(), -2, true);
						if(defaultModuleInfo!=null){
							view = ModuleManager.getViewModuleProxy(getActivity(),defaultModuleInfo.name,defaultModuleInfo.version);
						}
						else{
							view = ModuleManager.getViewModuleProxy(getActivity(),String.valueOf(System.currentTimeMillis()),"0");
						}
						((ViewModuleProxy)view).initViewModule(null, null, true);
						catalogs=getOnlineCatalogs("搜索");
						json=new org.json.JSONObject();
						if(catalogs!=null&&catalogs.size()>0){
							
							try {
								json.put("action", "setData");
								JSONArray array=new JSONArray();
								for(Catalog catalog:catalogs){
									array.put(catalog.toJSON(null));
								}
								json.put("data", array);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						else{
							try {
								json.put("action", "getModuleData");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						((ViewModuleProxy)view).sendMsgToModule(json.toString());
						SkinManager.getInstance().setStyle(view, "MAIN_BG");
						break;
					case 3:
						LifeMain life = new LifeMain();
						view=life.createView(MainFragment.this);
						// Kept so onPageSelected can show or hide this page's DroidGap.
						iDroidGap=life;
						break;
					default:
						MyselfMainView my  = new MyselfMainView();
						view=my.createView(MainFragment.this);
						break;
					}
					// instantiateItem and destroyItem recognise this page later by its title tag.
					view.setTag(getTitle(position));
					container.addView(view);
				}
				return view;
			}

			private List<Catalog> getOnlineCatalogs(){
				if(getActivity().getApplicationContext() instanceof ImusicApplication){
					List<Catalog> topCatalogs = ((ImusicApplication) getActivity().getApplication()).topCatalogs;
					if(topCatalogs!=null&&topCatalogs.size()>0){
						Long catalogId=(long) 0;
						for(Catalog catalog:topCatalogs){
							if(catalog.resName.equals(getStrings(R.string.online_music))){
								catalogId=catalog.resId;
								break;
							}
						}
						if(catalogId>0){
							List<Catalog> topHotSingerCatalogs=new ArrayList<Catalog>();
							for(Catalog catalog:topCatalogs){
								if(catalog.parentCatalogId.longValue()==catalogId.longValue()) topHotSingerCatalogs.add(catalog);
							}
							return topHotSingerCatalogs;
						}
					}
				}
				return null;
			}
			
			/**
			 * Takes the first top catalog whose resName equals str and returns every top catalog
			 * whose parentCatalogId equals its resId. If "在线" has resId 12, all catalogs with
			 * parent 12 are returned. Returns null for a non-ImusicApplication, an empty list, no
			 * match or a non-positive id.
			 */
			private List<Catalog> getOnlineCatalogs(String str){
				if(getActivity().getApplicationContext() instanceof ImusicApplication){
					List<Catalog> topCatalogs = ((ImusicApplication) getActivity().getApplication()).topCatalogs;
					if(topCatalogs!=null&&topCatalogs.size()>0){
						Long catalogId=(long) 0;
						for(Catalog catalog:topCatalogs){
							if(catalog.resName.equals(str)){
								catalogId=catalog.resId;
								break;
							}
						}
						if(catalogId>0){
							List<Catalog> topHotSingerCatalogs=new ArrayList<Catalog>();
							for(Catalog catalog:topCatalogs){
								if(catalog.parentCatalogId.longValue()==catalogId.longValue()) topHotSingerCatalogs.add(catalog);
							}
							return topHotSingerCatalogs;
						}
					}
				}
				return null;
			}
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// 重复使用
				if (object instanceof View) {
					View childAt = (View) object;
					if (childAt.getTag() instanceof String
							&& getTitle(position).equals(childAt.getTag())) {
						return;
					}
					container.removeView((View) object);
				}
			}
		}

		private IDroidGap iDroidGap;
		@Override
		protected void setSkin() {
			// Redraws the tab indicator under the current skin; skipped until createView has run.
			if (view != null) {
				((MainTabPageIndicator)view.findViewById(R.id.mainTabs)).invalidate();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.isFirstRun=true;
		getSupportFragmentManager().beginTransaction().replace(R.id.fmMiniOther, new MainFragment())
		.commitAllowingStateLoss();
		// A static reference gives LocalMusicDownload access to this activity.
		LocalMusicDownload.imusicMainActivity = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(this.isFirstRun){
			// Deferred through the handler so the work runs after onResume returns.
			startServiceHandler.sendEmptyMessageDelayed(0, 1);
			this.isFirstRun=false;
		}
	}
}
