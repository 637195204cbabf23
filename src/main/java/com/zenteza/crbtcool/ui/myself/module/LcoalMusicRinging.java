/*
 * Lists the CRBTInfo records stored for the current SIM's IMSI as a skinned list, with a per-row
 * action menu and two buttons that switch between fixed and random play mode. getMyCrList queries
 * the database and initListView binds the result to MyAdapter. Both run on every resume and
 * whenever the content observer registered in createView sees a change to the CRBTInfo content
 * URI. The play mode is kept in shared preferences under "imusic"/"crbt_mode". createView seeds it
 * from the network config, and later changes come from the mode buttons (after a confirm dialog
 * and a server reply) or from setting a default while in random mode. createView must run before
 * initListView, setSkin or onResume touch currentView.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.app.Activity;
import android.app.Dialog;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.model.CRBTInfo;
import com.telmerex.model.PlayModel;
import com.telmerex.net.NetConfig;
import com.telmerex.net.imusic.element.ColorRing;
import com.telmerex.util.AppUtils;
import com.telmerex.util.DataConvertUtil;
import com.telmerex.util.DeviceUtil;
import com.telmerex.util.ServiceManager;
import com.telmerex.util.SharedPreferencesUtil;
import com.telmerex.util.ViewUtil;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.subPlayer.SubPlayer;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 本地音乐铃音
 */
public class LcoalMusicRinging extends BaseFragment {
	/**
	 * Play-mode values stored under "crbt_mode". NONE is also the fallback when nothing has been
	 * saved, and initCRBTMode deselects both mode buttons for it and for any unknown value.
	 */
	public static final int CRBT_MODE_NONE = 0;
	public static final int CRBT_MODE_FIX = 1;
	public static final int CRBT_MODE_RANDOM = 2;

	/**
	 * Time in milliseconds when a row menu was last opened. onMenuItemClick uses it to ignore taps
	 * that come less than 1500 ms later.
	 */
	private long lastClickMenuItemTime;
	private View currentView;
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * Rows from the last query. They are replaced wholesale on each reload and shared by the
	 * adapter and by playCRBT, which builds the player queue from them.
	 */
	private List<CRBTInfo> data;
	private HintImageView hintView;
	private ImageButton fixModeBtn, randomModeBtn;
	private View separatorView;

	/**
	 * Reloads the list whenever the CRBTInfo URI or, since registration passes true, any
	 * descendant URI notifies a change. The Handler is bound to the looper of the thread that
	 * creates the fragment, so onChange runs there.
	 */
	private final ContentObserver crbtObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			getMyCrList();
		};

	};

	public static Fragment newInstance() {
		LcoalMusicRinging fragment = new LcoalMusicRinging();
		return fragment;
	}

	private void getMyCrList() {

		// When no IMSI can be read, a fixed fallback string is queried instead, so the selection
		// argument is never empty.
		String imsi = PhoneUtil.getInstance(getSherlockActivity()).getIMSI();
		imsi = TextUtils.isEmpty(imsi) ? "999999999999999" : imsi;
		DefaultDAO dao = new DefaultDAO(getSherlockActivity());
		// Rows for this IMSI, ordered by sort_index ascending. The result replaces data before the
		// view is rebound.
		data = dao.queryToModel(CRBTInfo.class, true, "imsi=?",
				new String[] { imsi }, "sort_index asc");

		initListView();
	}

	private void initActionBar() {
		// setHasOptionsMenu is what lets onOptionsItemSelected receive the home button.
		setHasOptionsMenu(true);
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setTitle(getStrings(R.string.my_crbt));
		actionBar.show();
	}

	private int getCrbtPlayMode() {
		// Returns CRBT_MODE_NONE (0) when nothing has been stored yet.
		return SharedPreferencesUtil.getIntConfig(getActivity(), "imusic",
				"crbt_mode", 0);
	}

	private void initCRBTMode() {
		// The null checks let this run before the buttons have been looked up. At most one button
		// ends up selected.
		switch (getCrbtPlayMode()) {
		case CRBT_MODE_FIX:
			if (fixModeBtn != null && randomModeBtn != null) {
				fixModeBtn.setSelected(true);
				randomModeBtn.setSelected(false);
			}
			break;
		case CRBT_MODE_RANDOM:
			if (fixModeBtn != null && randomModeBtn != null) {
				fixModeBtn.setSelected(false);
				randomModeBtn.setSelected(true);
			}
			break;
		default:
			if (fixModeBtn != null && randomModeBtn != null) {
				fixModeBtn.setSelected(false);
				randomModeBtn.setSelected(false);
			}
			break;
		}
	}

	/**
	 * Rebinds the list to data and may run many times: on resume, on observer callbacks and on
	 * skin changes. listView and adapter are created only when null, which is also the case after
	 * onDestroyView clears them.
	 */
	private void initListView() {
		hintView = (HintImageView) currentView.findViewById(R.id.hintText);
		if (listView == null) {
			listView = (ListView) currentView.findViewById(R.id.playlist);
			SkinManager.getInstance().setStyle(listView, "LIST_VIEW");
		}
		if (adapter == null) {
			adapter = new MyAdapter(data);
			listView.setAdapter(adapter);
		} else {
			// Restoring the first visible position keeps the user near the same row when a reload
			// arrives, for example from the observer after a delete.
			int tempIndex = listView.getFirstVisiblePosition();
			adapter.setList(data);
			listView.setSelection(tempIndex);
			adapter.notifyDataSetChanged();
		}

		// A null or empty query result shows the hint image in place of the list.
		if (data == null || data.size() == 0) {
			hintView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.GONE);
		}
		// Tapping a row, as opposed to its menu icon, goes straight to setDefaultCRBT with a model
		// built from that row, which asks for confirmation first when the mode is random.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (adapter instanceof MyAdapter) {
					MyAdapter myAdapter = (MyAdapter) adapter;
					PlayModel currentModel = new PlayModel();
					CRBTInfo tempChoice = (CRBTInfo) myAdapter.getItem(position);
					currentModel.resID = tempChoice.resID;
					currentModel.type = tempChoice.type;
					currentModel.musicType = 2;
					currentModel.musicName = tempChoice.name;
					currentModel.songerName = tempChoice.singger;
					myAdapter.setDefaultCRBT(getActivity(), currentModel);
				}
			}
		});
	}

	@Override
	public View createView() {
		currentView = SkinManager.getInstance().layoutInflate(getSherlockActivity(),
				R.layout.localmusic_ring);
		fixModeBtn = (ImageButton) currentView.findViewById(R.id.fix_mode_btn);
		randomModeBtn = (ImageButton) currentView
				.findViewById(R.id.random_mode_btn);
		separatorView = currentView.findViewById(R.id.split);
		currentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		SkinManager.getInstance().setStyle(separatorView,
				"LIST_ITEM_SEPARATOR");
		// Registering here pairs with the unregister in onDestroyView.
		getSherlockActivity().getContentResolver().registerContentObserver(
				DefaultDAO.getContentPresolverUri(getSherlockActivity(), CRBTInfo.class), true, crbtObserver);
		// Each time the view is created, the stored mode is overwritten with the network config's
		// "playmode" (0 if absent). The buttons show that value until the user changes it.
		SharedPreferencesUtil.setConfig(getActivity(), "imusic", "crbt_mode",
				NetConfig.getIntConfig("playmode", 0));
		InformationService.start(getSherlockActivity(), 1);
		fixModeBtn.setOnClickListener(clickListener);
		randomModeBtn.setOnClickListener(clickListener);
		// Runs after both buttons are found, so the null checks in initCRBTMode pass and the
		// buttons reflect the mode just stored.
		initCRBTMode();
		
		return currentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Clicking the mode that is already active does nothing. Otherwise a confirm dialog opens, and
	 * its OK button calls onDialogOKBtnClick with the new mode and then dismisses the dialog
	 * whatever that call did.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.fix_mode_btn) {
				if (getCrbtPlayMode() != CRBT_MODE_FIX) {
					DialogManager.showAlertDialog(getActivity(),
							getStrings(R.string.chang_play_mode),
							getStrings(R.string.change_to_fixed_mode),
							getString(R.string.sure),new DialogManager.IClickListener() {

								@Override
								public boolean click(Dialog dialog, View target) {
									onDialogOKBtnClick(dialog, CRBT_MODE_FIX);
									dialog.dismiss();
									return false;
								}
							}, getStrings(R.string.cancel), null);
				}
			} else if (v.getId() == R.id.random_mode_btn) {
				if (getCrbtPlayMode() != CRBT_MODE_RANDOM) {
					DialogManager.showAlertDialog(getActivity(),
							getStrings(R.string.chang_play_mode),
							getStrings(R.string.change_to_random_mode),
							getStrings(R.string.sure), new DialogManager.IClickListener() {

								@Override
								public boolean click(Dialog dialog, View target) {
									onDialogOKBtnClick(dialog,
											CRBT_MODE_RANDOM);
									dialog.dismiss();
									return false;
								}
							}, getStrings(R.string.cancel), null);
				}
			}
		}
	};

	private void onDialogOKBtnClick(Dialog dialog, final int playmode) {
		// Without connectivity, only a toast is shown and the stored mode stays as it was.
		if (!NetworkUtil.isNetworkConnectivity(getActivity())) {
			AppUtils.showToast(getActivity(),
					getStrings(R.string.no_net_right_now));
			return;
		}
		ServiceManager.getInstance().setCrbtPlayMode(getActivity(), playmode,
				new Handler() {

					@Override
					public void handleMessage(Message msg) {
						// A reply with what == 1 stores the new mode and refreshes the buttons.
						// Separately, any non-empty String in obj is shown as a toast, whether or
						// not the change succeeded.
						if (msg.what == 1) {
							SharedPreferencesUtil.setConfig(getActivity(),
									"imusic", "crbt_mode", playmode);
							initCRBTMode();
						}
						if (msg.obj instanceof String) {
							String message = (String) msg.obj;
							if (!TextUtils.isEmpty(message)) {
								AppUtils.showToast(getActivity(), message);
							}
						}
					}
				});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getSherlockActivity().getContentResolver().unregisterContentObserver(
				crbtObserver);
		// Clearing these makes the next initListView look up the new view's ListView and build a
		// fresh adapter instead of keeping ones tied to the destroyed view.
		listView = null;
		adapter = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;
		// Home finishes the whole host activity rather than leaving just this fragment.
		if (item.getItemId() == android.R.id.home) {
			getSherlockActivity().finish();
			flag = true;
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	public void onResume() {
		super.onResume();
		initActionBar();
		// Each resume re-queries the database and rebinds the list.
		getMyCrList();
	}

	@Override
	protected void setSkin() {
		// initListView runs first because it assigns hintView, which the lines below dereference.
		initActionBar();
		initListView();
		ResManager resManager = ResManager
				.getInstance(getSherlockActivity());
		hintView.setHintText(resManager.getString(R.string.no_crbt));
		hintView.setHintImage(resManager
				.getDrawable(R.drawable.hint_img_list_empty));
		hintView.setBackgroundDrawable(AppUtils.getSkinDrawable(
				getSherlockActivity(), "MAIN_BG"));
	}

	/**
	 * Binds CRBTInfo rows to skinned item views and owns the per-row menu, default-setting and
	 * playback actions. getCount treats a null list as empty, while getItem and getView assume a
	 * non-null list and a valid position.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<CRBTInfo> list;

		/**
		 * Caches the child views of one row; it is stored as the row view's tag so recycled views
		 * skip the lookups.
		 */
		class ViewHolder {
			TextView txtMusicName;
			TextView txtSingerName;
			TextView txtDefalutStr;
			TextView txtValidate;
			ImageView menuImg;
			ImageView iconImg;
			View separator;
		}

		public MyAdapter(List<CRBTInfo> list) {
			super();
			this.list = list;
		}

		private void setList(List<CRBTInfo> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			if (list == null) {
				return 0;
			}
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// New row views are inflated with the application context and keep their ViewHolder in
			// the tag. Recycled views reuse that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = SkinManager.getInstance().layoutInflate(
						ImusicApplication.getInstence(),
						R.layout.localmusic_ring_item);
				holder.txtMusicName = (TextView) convertView
						.findViewById(R.id.txtMusicName);
				holder.txtSingerName = (TextView) convertView
						.findViewById(R.id.txtSingerName);
				holder.txtDefalutStr = (TextView) convertView
						.findViewById(R.id.txt_default);
				holder.txtValidate = (TextView) convertView
						.findViewById(R.id.txt_validate);
				holder.menuImg = (ImageView) convertView
						.findViewById(R.id.imgMenu);
				holder.separator = convertView.findViewById(R.id.separator);
				holder.iconImg = (ImageView) convertView
						.findViewById(R.id.imgIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final CRBTInfo data = list.get(position);
			
			holder.txtMusicName.setText(data.name);
			holder.txtDefalutStr.setText(data.isDefault ? getStrings(R.string.default_mode) : "");
			ResManager resManager = ResManager.getInstance(getSherlockActivity());
			
			// The title's max width leaves room for the default label: screen width minus 130 dp
			// for a default row, minus 85 dp otherwise. On a 1080 px wide screen at density 3 that
			// gives 1080 - 390 = 690 px and 1080 - 255 = 825 px.
			if(data.isDefault){
				holder.txtDefalutStr.setText(getStrings(R.string.default_mode));
				holder.txtMusicName.setMaxWidth(DeviceUtil
						.getScreenResolution(convertView.getContext())[0] - ViewUtil.dip2px(convertView.getContext(), 130));
			}else{
				holder.txtDefalutStr.setText("");
				holder.txtMusicName.setMaxWidth(DeviceUtil
						.getScreenResolution(convertView.getContext())[0] - ViewUtil.dip2px(convertView.getContext(), 85));
			}
			
			
			//有效期
			
			if(!TextUtils.isEmpty(data.validity)){
				// A non-empty validity is shown with a time icon and 2 dp of padding; an empty one
				// hides the view.
				holder.txtValidate.setVisibility(View.VISIBLE);
				holder.txtValidate.setText(data.validity);
				holder.txtValidate.setCompoundDrawables(ResManager.getInstance(getActivity()).getDrawable(R.drawable.time_icon), null, null, null);
				holder.txtValidate.setCompoundDrawablePadding(DataConvertUtil.dip2px(getActivity(), 2));
			}else{
				holder.txtValidate.setVisibility(View.GONE);
			}
			
			// Type 33 rows show no singer and the ringbox icon. Other rows show the singer, or an
			// empty string when there is none, with the ring icon.
			if (data.type == 33) {
				holder.txtSingerName.setText("");
				holder.iconImg.setImageDrawable(resManager
						.getDrawable(R.drawable.ringbox));
			} else {
				if (!TextUtils.isEmpty(data.singger)) {
					holder.txtSingerName.setText(data.singger);
				} else {
					holder.txtSingerName.setText("");
				}
				holder.iconImg.setImageDrawable(resManager
						.getDrawable(R.drawable.ring));
			}
			SkinManager.getInstance()
					.setStyle(convertView, "LIST_ITEM");
			SkinManager.getInstance().setStyle(holder.txtMusicName,
					"LIST_ITEM_TITLE_1");
			SkinManager.getInstance().setStyle(holder.txtDefalutStr,
					"EMPHASIS_MSSSAGE__TEXT");
			// The default label's size is taken from the title's current pixel size after
			// skinning, converted by px2dip.
			holder.txtDefalutStr.setTextSize(ViewUtil
					.px2dip(convertView.getContext(), holder.txtMusicName
							.getTextSize()));
			SkinManager.getInstance().setStyle(holder.txtSingerName,
					"LIST_ITEM_DESC_1");
			SkinManager.getInstance().setStyle(holder.txtValidate,
					"LIST_ITEM_DESC_1");
			SkinManager.getInstance().setStyle(holder.separator,
					"LIST_ITEM_SEPARATOR");
			// A new listener on every bind captures this row's CRBTInfo, so a recycled view opens
			// the menu for the row it now shows.
			holder.menuImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onMenuItemClick(data);
				}

			});

			return convertView;
		}

		protected void onMenuItemClick(final CRBTInfo value) {
			// Taps less than 1500 ms after the last opened menu are dropped. With the last menu at
			// t=10000, a tap at t=11200 is ignored and one at t=11600 opens a menu.
			if (System.currentTimeMillis() - lastClickMenuItemTime < 1500) {
				return;
			}
			ResManager resManager = ResManager.getInstance(getSherlockActivity());
			final ArrayList<String> items;
			if (value.type == 33) {
				items = new ArrayList<>(Arrays.asList(resManager.getStringArray(
						R.array.ringbox_default)));
			} else {
				items = new ArrayList<>(Arrays.asList(resManager.getStringArray(
						R.array.crbt_default)));
			}
			
			// Entries have the form "id;label". When the row cannot be used, those whose id is
			// below 5 are removed: "3;x" is dropped and "5;x" stays. Entries that do not split
			// into exactly two parts are kept, and a non-numeric id makes parseInt throw.
			if (!value.canUse) {
				// 不可用时去掉编号不大于4的菜单项
				Iterator<String> iterator = items.iterator();
				while (iterator.hasNext()) {
					String text = iterator.next();
					String[] cache = text.split(";");
					if (cache.length == 2) {
						int menuId = Integer.parseInt(cache[0]);
						if (menuId < 5) {
							iterator.remove();
						}
					}
				}
			}
			
			
			DialogManager.showListDialog(getSherlockActivity(),
					value.name, "DIALOG_ICON_MUSIC", items, new DialogManager.IListItemClickListener() {

						@Override
						public boolean click(View target, int pos,
								Object item, int which) {
							// The model is rebuilt from the captured row on each selection. which
							// picks the action: 0 plays, 1, 2 and 5 pass the model to
							// ServiceManager's presentCRBT, commendCrbt and delCrbt, 3 shares, 4
							// sets it as default, and other values do nothing.
							PlayModel currentModel = new PlayModel();
							currentModel.resID = value.resID;
							currentModel.type = value.type;
							currentModel.isPlaying = true;
							currentModel.musicName = value.name;
							currentModel.songerName = value.singger;
							currentModel.musicType = 2;
							final SherlockFragmentActivity activity = getSherlockActivity();
							switch (which) {
							case 0:
								playCRBT(value);
								break;
							case 1:
								ServiceManager.getInstance().presentCRBT(
										activity, currentModel);
								break;
							case 2:
								ServiceManager.getInstance().commendCrbt(activity,
										currentModel);
								break;
							case 3:
								// For type 33, the share text is built with the row's colorRingId
								// as an extra argument.
								if (value.type == 33) {// 彩铃盒
									AppUtil.share(
											activity,
											AppUtils.getShareText(activity,
													currentModel,
													value.colorRingId));
								} else {
									AppUtil.share(activity, AppUtils
											.getShareText(activity, currentModel));
								}
								break;
							case 4:
								setDefaultCRBT(activity, currentModel);
								break;
							case 5:
								ServiceManager.getInstance().delCrbt(activity,
										currentModel, null);
								break;

							default:
								break;
							}
							return true;
						}
					});
			// The timestamp is taken after the dialog is requested, so the 1500 ms window counts
			// from the menu opening.
			lastClickMenuItemTime = System.currentTimeMillis();
		}

		/**
		 * In random mode, setting a default first asks for confirmation. On OK the request is
		 * sent, and right after it the local mode is stored as FIX and the buttons refreshed, with
		 * no callback passed to wait on. In the other modes the request is sent directly.
		 */
		private void setDefaultCRBT(final Activity activity,
				final PlayModel currentModel) {
			if (getCrbtPlayMode() == CRBT_MODE_RANDOM) {
				DialogManager.showAlertDialog(getActivity(),
						getStrings(R.string.prompt),
						getStrings(R.string.for_default_need_change_current_to_fix_mode),
						getStrings(R.string.sure), new DialogManager.IClickListener() {

							@Override
							public boolean click(Dialog dialog, View target) {
								ServiceManager.getInstance().setDefaultCRBT(activity,
										currentModel, null);
								SharedPreferencesUtil.setConfig(getActivity(),
										"imusic", "crbt_mode", CRBT_MODE_FIX);
								initCRBTMode();
								return true;
							}
						}, getStrings(R.string.cancel), null);
			} else {
				ServiceManager.getInstance().setDefaultCRBT(activity,
						currentModel, null);
			}
		}

		private void playCRBT(CRBTInfo value) {
			if (value != null) {
				// A type 33 row is expanded into its ColorRing list and handed to
				// SubPlayer.playRingBox. The first entry is marked playing, and the row's price is
				// copied onto every entry.
				if (value.type == 33) {
					List<ColorRing> crList = value.getCrList();
					List<PlayModel> playlist = new ArrayList<PlayModel>();
					for (ColorRing cr : crList) {
						PlayModel model = new PlayModel();
						model.resID = cr.resId;
						model.type = cr.resType;
						model.musicName = cr.resName;
						model.songerName = cr.singer;
						model.musicType = 2;
						model.price = value.price;
						if (playlist.isEmpty()) {
							model.isPlaying = true;
						}
						model.isDefault = cr.isDefault;
						playlist.add(model);
					}
					SubPlayer.playRingBox(getSherlockActivity(), playlist,
							value.name, value.resID, value.type,
							value.colorRingId, false);
				} else {
					// Any other row queues every non-type-33 row of data in list order, marking as
					// playing each entry whose resID and type equal the tapped row's, and then
					// shows SubPlayer.
					List<PlayModel> playlist = new ArrayList<PlayModel>();
					if (data != null) {
						for (CRBTInfo e : data) {
							if (e.type != 33) {
								PlayModel model = new PlayModel();
								model.resID = e.resID;
								model.type = e.type;
								model.musicName = e.name;
								model.songerName = e.singger;
								model.musicType = 2;
								model.isPlaying = e.resID == value.resID
										&& e.type == value.type;
								model.isDefault = e.isDefault;
								playlist.add(model);
							}
						}
					}
					SubPlayer.show(getSherlockActivity(), playlist, false);
				}
			}
		}

	}

}
