/*
 * Static helpers for a music player app: shutting the app down, formatting timestamps for display,
 * building share text from configurable templates, looking up skin drawables, managing the ongoing
 * status-bar notification, checking the phone's call state and showing toasts. showNotification
 * posts the notification under NOTIFICATION_ID and also stores it and the id in
 * MusicPlayerService's static fields, while hideNotification and exitApp cancel that same id. The
 * notification and toast are kept in static fields and reused across calls. Most methods read
 * strings through ImusicApplication or ResManager, so the application instance must exist before
 * they are called.
 */
package com.telmerex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.model.DownloadInfo;
import com.telmerex.model.PlayModel;
import com.telmerex.music.service.MusicPlayerService;
import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.LoadingActivity;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;
import com.zenteza.crbtcool.ui.skin.StateListDrawableWrapper;
import com.zenteza.crbtcool.ui.skin.ThemeInfo;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

public final class AppUtils {
	
	private AppUtils(){
	}
	/**
	 * The one id used to post and cancel the app's ongoing status-bar notification, and the id
	 * handed to MusicPlayerService.
	 */
	public final static int NOTIFICATION_ID = 100002;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private static Toast mToast;
	/**
	 * Created on the first showNotification call and reused afterwards, with only its event info
	 * and flags refreshed.
	 */
	private static Notification notification;
	
	/**
	 * 退出应用程序，关闭状态栏通知
	 * @param context
	 */
	public static void exitApp(Context context){
		// Any exception stops the remaining shutdown steps and is only printed, so a database
		// failure here also skips hiding the notification and stopping playback.
		try {
			DefaultDAO sqlitedb = new DefaultDAO(context);
			DownloadInfo downloadInfo = new DownloadInfo();
			downloadInfo.state = 3;
			// Sets state 3 on every download row whose state is not 1.
			sqlitedb.update(downloadInfo, new String[]{"state"}, "state<>?", new String[] {String.valueOf(1)});
			
			ImusicApplication app = ImusicApplication.getInstence();
			app.setHasExited(true);
			// Null selection and arguments delete every stored PlayModel row.
			sqlitedb.delete(PlayModel.class, null, null);
			hideNotification(context);
			AppUtil.exitApp(context);
			ImusicApplication.getInstence().stopPlayMusic(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据时间格式化输出格式
	 * @param time
	 * @return
	 */
	public static String formatTimeString(String time ){
		// Stays null when the input is empty or does not match the yyyy-MM-dd HH:mm:ss pattern.
		String resultDate = null;
		if(!TextUtils.isEmpty(time)){
			Calendar currentTime = Calendar.getInstance();
			Calendar dateTime = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date= sdf.parse(time);
				dateTime.setTime(date);
				if(currentTime.get(Calendar.YEAR)==dateTime.get(Calendar.YEAR)){
					// Same year, month and day means the time is today.
					if(currentTime.get(Calendar.MONTH)==dateTime.get(Calendar.MONTH) && currentTime.get(Calendar.DAY_OF_MONTH)==dateTime.get(Calendar.DAY_OF_MONTH)){
						int hour = dateTime.get(Calendar.HOUR_OF_DAY); 
						// The branches cover hours 0 to 23 exactly once, so resultDate always
						// holds a label before the clock time is appended.
						if(hour>=1 && hour<=5){
							resultDate = ImusicApplication.getInstence().getString(R.string.early_morning);
						}else if(hour>=6 && hour<=8){
							resultDate = ImusicApplication.getInstence().getString(R.string.morning);
						}else if(hour>=9 && hour<=11){
							resultDate = ImusicApplication.getInstence().getString(R.string.late_morning);
						}else if(hour==12){
							resultDate = ImusicApplication.getInstence().getString(R.string.noon);
						}else if(hour>=13 && hour<=17){
							resultDate = ImusicApplication.getInstence().getString(R.string.afternoon);
						}else if(hour==18){
							resultDate = ImusicApplication.getInstence().getString(R.string.dusk);
						}else if(hour>=19 && hour<=23){
							resultDate = ImusicApplication.getInstence().getString(R.string.night);
						}else if(hour==0){
							resultDate = ImusicApplication.getInstence().getString(R.string.mid_night);
						}
						// The "hh" pattern is a 12-hour clock, so 14:30 today gives the afternoon
						// label followed by "02:30".
						resultDate = resultDate + new SimpleDateFormat("hh:mm").format(date);
					}else{
						// Earlier or later in the current year: formatted with the localized
						// month/day pattern from resources.
						resultDate = new SimpleDateFormat(ImusicApplication.getInstence().getString(R.string.month_day)).format(date);
					}
				}else{
					// Any other year uses the localized year/month/day pattern.
					resultDate = new SimpleDateFormat(ImusicApplication.getInstence().getString(R.string.year_month_day)).format(date);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return resultDate;
	}
	
	
	/**
	 * 获取播放器通知栏
	 * @param context
	 * @param musicName
	 * @param singerName
	 * @return
	 */
	public static Notification getNotification(Context context, String musicName, String singerName){
		// Builds a custom-layout player notification showing track and artist but does not post
		// it; the caller decides when to notify.
		Notification notification = new Notification(R.drawable.icon, musicName, System.currentTimeMillis());
		RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.statusbar);
		rv.setImageViewResource(R.id.icon, R.drawable.icon);
		rv.setTextViewText(R.id.trackname, musicName);
		rv.setTextViewText(R.id.artistalbum,singerName);
		notification.contentView = rv;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// The PendingIntent to launch our activity if the user selects
		// this notification
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping the notification opens LoadingActivity as a launcher entry.
		intent.setComponent(new ComponentName(context, LoadingActivity.class));
		intent.setFlags(1048576);
		PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.contentIntent = pintent;
		return notification;
	}
	
	/**
	 * 获得分享的文字
	 * @return
	 */
	public static String getShareText(Context context,PlayModel model){
		ResManager resManager = ResManager.getInstance(context);
		// NetConfig's "shareFullText" value wins when present; otherwise the bundled share text is
		// the template.
		String shareText = NetConfig.getStringConfig("shareFullText",resManager.getString(R.string.share_text));
		
		if(model != null){
			// Type 2 and type 3 switch to their own templates, and any other type keeps the
			// full-text template.
			if(model.musicType == 2){
				shareText = NetConfig.getStringConfig("shareClText", resManager.getString(R.string.share_crbt_text));
			}else if(model.musicType == 3){
				shareText = NetConfig.getStringConfig("shareZlText", resManager.getString(R.string.share_ring_text));
			}
			//歌手名称
			String singer = TextUtils.isEmpty(model.songerName)?ImusicApplication.getInstence().getString(R.string.unknown):model.songerName;
			//歌曲名称
			String musicName =  TextUtils.isEmpty(model.musicName)?ImusicApplication.getInstence().getString(R.string.unknown):model.musicName;
			// #artist# and #musicname# receive the raw names, with quoteReplacement keeping '$' or
			// '\' in a name from being read as group references. #singer# and #song# receive
			// URL-encoded forms, for example "A B" becomes "A+B".
			shareText =shareText.replaceAll("#artist#", Matcher.quoteReplacement(singer))
								.replaceAll("#musicname#",Matcher.quoteReplacement(musicName))
								.replaceAll("#singer#", URLEncoder.encode(singer))
								.replaceAll("#song#", URLEncoder.encode(musicName));
			
		}
		return shareText;
	}
	/**
	 * 获得分享的文字
	 * @return
	 */
	public static String getShareText(Context context,PlayModel model,String colorRingId){
		ResManager resManager = ResManager.getInstance(context);
		String shareText = NetConfig.getStringConfig("shareFullText",resManager.getString(R.string.share_text));
		
		if(model != null){
			if(model.musicType == 2){
				// Same as the two-argument overload except that type 2 uses the ring-box template
				// and a #colorRingId# placeholder is also filled.
				shareText = NetConfig.getStringConfig("shareRingBoxText", resManager.getString(R.string.share_ringbox_text));
			}else if(model.musicType == 3){
				shareText = NetConfig.getStringConfig("shareZlText", resManager.getString(R.string.share_ring_text));
			}
			//歌手名称
			String singer = TextUtils.isEmpty(model.songerName)?ImusicApplication.getInstence().getString(R.string.unknown):model.songerName;
			//歌曲名称
			String musicName =  TextUtils.isEmpty(model.musicName)?ImusicApplication.getInstence().getString(R.string.unknown):model.musicName;
			shareText =shareText.replaceAll("#artist#", Matcher.quoteReplacement(singer))
								.replaceAll("#musicname#",Matcher.quoteReplacement(musicName))
								.replaceAll("#singer#", URLEncoder.encode(singer))
								.replaceAll("#song#", URLEncoder.encode(musicName))
								.replaceAll("#colorRingId#", Matcher.quoteReplacement(colorRingId));
			
		}
		return shareText;
	}
	
	/**
	 * 根据资源名称读取对应的自定义图片，如果没有，返回null
	 * @param context
	 * @param key
	 */
	public static Drawable getSkinDrawable(Context context,String key){
		Drawable drawable = null;
		SkinManager skinManager = SkinManager.getInstance();
			// Returns null when there is no SkinManager or no skin entry for the key.
			ThemeInfo skinInfo = (skinManager == null)?null:skinManager.getSkinInfo(key);
			if(skinInfo!=null){
				// Precedence: a positive plain color, then a plain image, then a positive
				// normal-state color, then a normal-state image. A later branch is used only when
				// every earlier field is unset.
				if(skinInfo.backgroundColor > 0){
					drawable = new ColorDrawable((int)skinInfo.backgroundColor);
				}else if(skinInfo.backgroundImage != null){
					drawable = skinManager.getBitmapDrawable(context, skinInfo.backgroundImage);
				}else if(skinInfo.backgroundColor_normal > 0){
					//将normal，press,focus 状态的资源封装到StateListDrawable对象
					drawable = StateListDrawableWrapper.getBackgroundColorDrawable(skinInfo);
				}else if(skinInfo.backgroundImage_normal != null){
					drawable = StateListDrawableWrapper.getStateListDrawable(context, skinInfo);
				}
			}
		return drawable;
	}
	
	/**
	 * 隐藏通知栏
	 */
	public static void hideNotification(Context context){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted by showNotification.
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	/**
	 * 初始化ABS
	 * @param actionBar
	 */
	public static void initActionBar(ActionBar actionBar){
		if(actionBar!=null){
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			Context context = actionBar.getThemedContext();
			// A skin drawable for "HOME_AS_UP" replaces the logo. Without one, the theme's logo
			// stays.
			Drawable drawable = AppUtils.getSkinDrawable(context,"HOME_AS_UP");
			if (drawable != null) {
				actionBar.setLogo(drawable);
			}
			// Hides the indeterminate progress spinner when the themed context is the hosting
			// Sherlock activity.
			if(context instanceof SherlockFragmentActivity){
				((SherlockFragmentActivity)context).setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	/**
	 * 是否有来电话
	 * @param context
	 * @return
	 */
	public static boolean isCalling(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
	    if(tm!=null){ 
	      int state = tm.getCallState();   //获得通话状态  
	      // Any state other than idle, that is ringing or off-hook, counts as calling.
	      if(state==TelephonyManager.CALL_STATE_IDLE){ 
	    	  return false; //空闲 
	      }else{      
	    	  return true; 
	      } 
	    }else{ //没获得到电话通讯管理对象，则默认通话状态可用 
	    	// With no telephony service the method reports "not calling".
	    	return false; 
	    }
	}
	
	/**
	 * 显示状态栏通知
	 */
	public static void showNotification(Context context){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ResManager resManager = ResManager.getInstance(context);
		String appName = resManager.getString(R.string.app_name);
		// Only the first call constructs the notification. Later calls update the same object.
		if(notification==null){
			notification = new Notification(R.drawable.icon, appName, System.currentTimeMillis());
		}
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(context, LoadingActivity.class));
		intent.setFlags(1048576);
		PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, 0);
		// The title is the app name and the text is the main notification string. Tapping it
		// launches LoadingActivity.
		notification.setLatestEventInfo(context, appName, 
				resManager.getString(R.string.notification_main), pintent);
		// Send the notification.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		MusicPlayerService.notification_id = NOTIFICATION_ID;
		// Handing over the same object and id lets the player service reuse this notification.
		MusicPlayerService.notification = notification;
		// Posting again under the same id replaces the notification already shown rather than
		// adding a second one.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * 以正常的方式显示TOAST
	 * @param context
	 * @param message
	 */
	public static void showToast(Context context,String message){
		try {
			// Null, empty or whitespace-only messages are ignored.
			if(message!=null && !TextUtils.isEmpty(message.trim())){
				if (mToast != null) {
					// Before Honeycomb the visible toast is cancelled first, so the text update
					// shows as a fresh toast.
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
						mToast.cancel();
					}
					mToast.setText(message);
					mToast.setDuration(Toast.LENGTH_SHORT);
				} else {
					// The first call creates the toast with the caller's context, and that toast
					// is kept for all later messages.
					mToast = Toast.makeText(context, message,Toast.LENGTH_SHORT);
				}
				mToast.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
