/*
 * Static helper that owns two popup menus and a sleep timer. mainMenuToggle shows or hides a
 * full-screen grid menu; each clicked position is posted as a message code to a shared Handler,
 * which runs that action and then closes the grid. Position 3 opens a list dialog whose choice
 * schedules an AlarmManager broadcast, and sleepReceiver exits the app when it arrives.
 * showPopMenu builds a separate popup from "id;label" entries. The static mainMenu and popMenu
 * fields hold the windows currently shown, so each new show first dismisses the previous one.
 */
package com.zenteza.crbtcool.dialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.globalLibrary.util.BrightnessUtil;
import com.telmerex.net.NetConfig;
import com.telmerex.util.AppUtils;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseActivity;
import com.zenteza.crbtcool.ui.helpAbout.MainFragment;
import com.zenteza.crbtcool.ui.setting.SettingActivity;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.List;

public class MenuManager {
	/**
	 * msg.what is the grid position clicked in initMainMenu, and msg.obj is that item view's
	 * Context. That context is used to start activities and show dialogs.
	 */
	private static final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Context activity = (Context) msg.obj;
			switch (msg.what) {
			// 系统设置
			case 0:
				Intent intent = new Intent(activity, SettingActivity.class);
				activity.startActivity(intent);
				break;
			// 版本更新
			case 1:
				if (activity instanceof EmptyActivity
						&& MainFragment.class.getName().equals(
								((EmptyActivity) activity).getContentClassName())) {
					// When the update page is already showing, this return also skips closeMenu,
					// so the grid menu stays open.
					return;
				}

				Intent updateIntent = new Intent(activity, EmptyActivity.class);
				updateIntent.putExtra("className", MainFragment.class.getName());
				updateIntent.putExtra("title",
						activity.getString(R.string.update_helper));
				activity.startActivity(updateIntent);
				break;
			// 切换夜晚模式
			case 2:
				// 全局变量切换
				BrightnessUtil.setNightMode(activity);
				break;
			case 3:
				sleepSetting(activity);
				break;
			// 分享应用
			case 4:
				String shareTxt = NetConfig.getStringConfig("shareClientText",
						ResManager.getInstance(activity).getString(
								R.string.share_app));
				AppUtil.share(activity, shareTxt);
				break;
			// 退出
			case 5:
				DialogManager.showExitDialog(activity);
				break;
			default:
				break;
			}
			// Runs for every position except that early return, including positions that have no
			// action and fall to default.
			closeMenu();
		}
	};
	private static PopupWindow mainMenu;
	private static PopupWindow popMenu;
	/** 退出软件广播 */
	private static final String SLEEP_BROADCAST = "COM_TELMEREX_IMUSIC_SLEEP";
	/**
	 * Runs when the sleep alarm broadcast arrives and exits the app through the given context.
	 */
	private static final BroadcastReceiver sleepReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppUtils.exitApp(context);
		}
	};

	private MenuManager() {
	}

	private static void closePopMenu() {
		// 如果已有预览菜单显示，则取消
		if (popMenu != null && popMenu.isShowing()) {
			popMenu.dismiss();
			// The field is cleared only if the window was showing. A non-null popMenu that is no
			// longer showing is kept until the next show overwrites it.
			popMenu = null;
		}
	}

	/**
	 * 显示弹出菜单
	 *
	 * @param view
	 * @param menuArray
	 * @param click
	 */
	public static void showPopMenu(View view, List<String> menuArray,
			final View.OnClickListener click, boolean isShadow) {
		LinearLayout.LayoutParams layoutParams;
		// 关闭上一次显示的内容
		closePopMenu();
		// These null checks come after closePopMenu, so a call with null arguments still dismisses
		// any open popup.
		if (view == null || menuArray == null) {
			return;
		}
		final LinearLayout layout;
		final View parentView = SkinManager.getInstance().layoutInflate(
				view.getContext(), R.layout.pop_menu);
		layout = (LinearLayout) parentView.findViewById(R.id.llMenu);
		// 清除所有子View
		layout.removeAllViews();
		// 动态添加菜单
		for (String string : menuArray) {
			// Each entry must be "id;label". For example, "12;Delete" gives a row with id 12 and
			// the text "Delete". Entries that split into any other number of parts are skipped,
			// but a non-numeric id makes parseInt throw NumberFormatException.
			String[] menu = string.split(";");
			if (null == menu || menu.length != 2) {
				continue;
			}

			TextView text = (TextView) SkinManager.getInstance().layoutInflate(
					view.getContext(), R.layout.popmenu_item);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0);
			// Zero height with weight 1 gives every row an equal share of the layout's height.
			layoutParams.weight = 1;
			text.setLayoutParams(layoutParams);
			text.setText(menu[1]);
			text.setId(Integer.parseInt(menu[0]));
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != click) {
						click.onClick(v);
					}
					// Every row dismisses the popup after the caller's listener runs, and also
					// when no listener was given.
					closePopMenu();
				}
			});
			layout.addView(text);
		}

		popMenu = new PopupWindow(parentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popMenu.setFocusable(true);
		popMenu.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);
		final View finalView = view;
		// With isShadow false, the popup is moved once after its first layout so it lines up with
		// the anchor view. The listener removes itself first, so the move runs only once.
		if (!isShadow)
			parentView.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							parentView.getViewTreeObserver().removeOnPreDrawListener(this);
							int[] locations = new int[2];
							int[] pucLocations = new int[2];
							finalView.getLocationOnScreen(locations);
							parentView.getLocationOnScreen(pucLocations);
							// The offset is the anchor's screen position minus the popup
							// content's. For example, an anchor at (100, 400) and content at (40,
							// 250) gives update(60, 150). Passing -1 keeps the current width and
							// height.
							popMenu.update(locations[0] - pucLocations[0], locations[1] - pucLocations[1], -1, -1);
							return true;
						}
					});
	}

	/**
	 * 关闭菜单
	 */
	private static void closeMenu() {
		// 如果已有预览菜单显示，则取消
		if (mainMenu != null && mainMenu.isShowing()) {
			mainMenu.dismiss();
			mainMenu = null;
		}
	}

	private static void sleepSetting(Context activity) {
		ListView listView = new ListView(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(layoutParams);
		String[] sleep = ResManager.getInstance(activity).getStringArray(
				R.array.sleep);
		final MyAdapter adapter = new MyAdapter(activity, sleep);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.requestFocus();
		listView.setCacheColorHint(0); // 消除listview的黑色背景
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				adapter.onItemChange(position);
			}
		});
		SkinManager.getInstance().setStyle(listView, "LIST_VIEW");
		// Preselects the last confirmed choice, which is kept on the application object, so the
		// dialog reopens at the current setting.
		listView.setItemChecked(ImusicApplication.getInstence().sleepCheckedIndex, true);
		DialogManager.showDialog(activity,
				activity.getString(R.string.sleep_timer),
				"DIALOG_ICON_TIME", listView,
				activity.getString(R.string.setting),
				new DialogManager.IClickListener() {
					@Override
					public boolean click(Dialog dialog, View view) {
						// The checked position indexes SLEEP_TIME directly, so the sleep string
						// array must match it in order and length. Example: position 2 is stored
						// and schedules the exit in 20 * 60 * 1000 = 1,200,000 ms.
						int checkedItemPosition = listView
								.getCheckedItemPosition();
						ImusicApplication.getInstence().sleepCheckedIndex = checkedItemPosition;
						setAlarmTime(activity.getApplicationContext(), SLEEP_TIME[checkedItemPosition]);
						return true;
					}
				}, activity.getString(R.string.back),
				null, null);
	}

	/**
	 * Tracks whether sleepReceiver is registered on the application context, so that setAlarmTime
	 * unregisters it only when it is registered.
	 */
	private static boolean isRegistSleepReceiver = false;

	/**
	 * 设置定时退出
	 *
	 * @param context
	 */
	private static void setAlarmTime(Context context, long milliTime) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// 取消上次的定时退出
		alarmManager
				.cancel(ImusicApplication.getInstence().sleepPendingIntent);
		// The old alarm and receiver are dropped first, so each call replaces the previous timer
		// instead of adding a second one.
		if (isRegistSleepReceiver) {
			try {
				context.getApplicationContext().unregisterReceiver(
						sleepReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isRegistSleepReceiver = false;
		}
		// A value of 0, the first SLEEP_TIME entry, only cancels. Positive values register the
		// receiver and schedule the broadcast.
		if (milliTime > 0) {
			context.getApplicationContext().registerReceiver(sleepReceiver,
					new IntentFilter(SLEEP_BROADCAST));
			isRegistSleepReceiver = true;
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this broadcast.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0,
					new Intent(SLEEP_BROADCAST),
					PendingIntent.FLAG_CANCEL_CURRENT);
			// Kept on the application object so the next call can cancel it. The alarm then fires
			// milliTime after now on the elapsed-realtime clock, and the WAKEUP type wakes the
			// device to deliver it.
			ImusicApplication.getInstence().sleepPendingIntent = sender;
			// 开始定时退出
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + milliTime, sender);
		}
	}

	/**
	 * 显示菜单图标
	 */
	private static final int[] menuItemIcons = {
			R.drawable.main_menu_setting, R.drawable.main_menu_upgrade,
			R.drawable.main_menu_mode, R.drawable.main_menu_timing,
			R.drawable.main_menu_sharer, R.drawable.main_menu_exit, };

	/**
	 * 主菜单页
	 *
	 * @param activity
	 */
	private static void showMainMenu(final BaseActivity activity) {

		// 先关闭以前的我的菜单
		closeMenu();
		// 新菜单
		final PopupWindow mainMenu = new PopupWindow(activity
				.getApplicationContext());
		mainMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mainMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mainMenu.setBackgroundDrawable(activity.getResources().getDrawable(
				R.drawable.pop_menu_bg));
		// These later calls override the WRAP_CONTENT height set above, so the window fills the
		// screen.
		mainMenu.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		mainMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout popMenu = (RelativeLayout) View.inflate(activity,
				R.layout.main_menu, null);
		final GridView gridView = (GridView) popMenu.findViewById(R.id.gv_menu);
		gridView.requestFocus();
		gridView.setBackgroundColor(activity.getResources().getColor(
				R.color.menu_bg));

		/** 设置显示内容 */
		initMainMenu(gridView);

		mainMenu.setContentView(popMenu);
		mainMenu.setOutsideTouchable(false);
		mainMenu.setFocusable(true);
		mainMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				MenuManager.mainMenu = null;

			}
		});
		// 加载窗口
		View view = activity.getWindow().getDecorView();
		// Nothing is shown on an activity that is finishing, and in that case the static field
		// stays as closeMenu left it.
		if (view != null && !activity.isFinishing()) {
			mainMenu.showAtLocation(view, Gravity.BOTTOM, 0, 0);
			// The static field is set only here, after the window is actually shown. The local
			// variable of the same name hides it inside this method, and the dismiss listener
			// clears it again.
			MenuManager.mainMenu = mainMenu;
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	/**
	 * 初始化my菜单显示内容
	 *
	 * @param gridView
	 */
	private static void initMainMenu(final GridView gridView) {
		final ResManager rs = ResManager.getInstance(gridView.getContext());
		ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(gridView
				.getContext(), 0, rs.getStringArray(R.array.mainMenu)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = View.inflate(getContext(), R.layout.main_menu_item,
						null);
				final View bg = view.findViewById(R.id.menuSpite);
				switch (position) {
				case 0:
					// The padding lets the border-coloured item background set below show as
					// one-pixel lines. Positions 0 to 3 get a bottom line, and every position
					// except 0 and 4 gets a left line.
					view.setPadding(0, 0, 0, 1);
					break;
				case 1:
					view.setPadding(1, 0, 0, 1);
					break;
				case 2:
					view.setPadding(1, 0, 0, 1);
					break;
				case 3:
					view.setPadding(1, 0, 0, 1);
					break;
				case 4:
					view.setPadding(0, 0, 0, 0);
					break;
				case 5:
					view.setPadding(1, 0, 0, 0);
					break;
				case 6:
					view.setPadding(1, 0, 0, 0);
					break;
				case 7:
					view.setPadding(1, 0, 0, 0);
					break;

				default:
					break;
				}
				TextView title = (TextView) view
						.findViewById(R.id.menuItemText);
				String str = getItem(position);
				// An entry with a semicolon holds two labels. The second is used when
				// BrightnessUtil.isBrightness is true and the first otherwise, matching the icon
				// level of 0 or 1 set below.
				if (!str.contains(";")) {
					title.setText(str);
				} else {
					title.setText(str.split(";")[BrightnessUtil.isBrightness ? 1
							: 0]);
				}

				// Icons come from menuItemIcons by position, so any position past its six entries
				// gets no icon.
				if (position >= 0 && position < menuItemIcons.length) {
					ImageView icon = (ImageView) view
							.findViewById(R.id.menuItemIcon);
					icon.setImageDrawable(rs.getDrawable(menuItemIcons[position]));
					icon.getDrawable().setLevel(BrightnessUtil.isBrightness ? 0 : 1);
				}
				bg.setBackgroundDrawable(ResManager.getInstance(
						view.getContext()).getDrawable(R.drawable.main_menu_bg));
				title.setTextColor(ResManager.getInstance(view.getContext())
						.getColor(R.color.menu_text_color));
				view.setBackgroundColor(ResManager.getInstance(view.getContext())
						.getColor(R.color.menu_border_color));
				return view;

			}
		};
		gridView.setAdapter(menuAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
									int position, long id) {
				// The position becomes the Handler's message code, so the order of the mainMenu
				// string array must match the cases in mHandler.
				mHandler.obtainMessage(position, itemView.getContext())
						.sendToTarget();
			}

		});
	}


	/** 关闭时间依次为：从不，10分钟，20分钟，30分钟，60分钟，90分钟 */
	private static final long[] SLEEP_TIME = {
			0L,
			10 * 60 * 1000L,
			20 * 60 * 1000L,
			30 * 60 * 1000L,
			1 * 60 * 60 * 1000L,
			90 * 60 * 1000L,
	};

	public static void mainMenuToggle(BaseActivity activity) {
		// A second toggle while the grid is showing dismisses it, and the dismiss listener then
		// clears the field.
		if (mainMenu != null && mainMenu.isShowing()) {
			mainMenu.dismiss();
		} else {
			showMainMenu(activity);
		}
	}
}
