/*
 * Carries out user actions on songs, playlists, favourites, rings and CRBT items, covering create,
 * add, delete, set-as-default, buy, recommend or present, lyric search and opening a notification.
 * Most public methods take one of two shapes. Some build a view, show it through DialogManager and
 * do the work in the confirm listener. Others send a command through NetworkManager and handle the
 * reply in a QuietHandler subclass. Replies update local tables through DefaultDAO, show a toast
 * and post a result to the caller's optional Handler, usually what 1 for success and 0 for
 * failure. The one shared instance comes from getInstance; its only mutable field is the click
 * time that purchaseCRBTLocal uses to drop repeated requests.
 */
package com.telmerex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore.Audio;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.telmerex.globalLibrary.util.RingUtil;
import com.telmerex.imusic.cmd.CmdResPurchaseLocal;
import com.telmerex.model.CRBTInfo;
import com.telmerex.model.Favorite;
import com.telmerex.model.MusicInfo;
import com.telmerex.model.MusicInfoManager;
import com.telmerex.model.Notification;
import com.telmerex.model.PlayList;
import com.telmerex.model.PlayModel;
import com.telmerex.model.PlaylistManager;
import com.telmerex.model.Ring;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdDelFavorite;
import com.telmerex.net.imusic.CmdFavorite;
import com.telmerex.net.imusic.CmdGetRing;
import com.telmerex.net.imusic.CmdGetRingbox;
import com.telmerex.net.imusic.CmdLyricSearch;
import com.telmerex.net.imusic.CmdReadNotify;
import com.telmerex.net.imusic.CmdResDownLoadNotify;
import com.telmerex.net.imusic.crbt.CmdCrDelete;
import com.telmerex.net.imusic.crbt.CmdCrList;
import com.telmerex.net.imusic.crbt.CmdCrPurchaseLocal;
import com.telmerex.net.imusic.crbt.CmdCrSetDefault;
import com.telmerex.net.imusic.crbt.CmdCrSetPlaymode;
import com.telmerex.net.imusic.element.CmdBatchDelFavorite;
import com.telmerex.net.imusic.element.ColorRing;
import com.telmerex.net.imusic.element.DialogElement.Button;
import com.telmerex.net.imusic.element.Lyric;
import com.telmerex.net.imusic.element.RingBox;
import com.telmerex.net.imusic.element.RingInfo;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.dialog.DialogManager.IClickListener;
import com.zenteza.crbtcool.dialog.DialogManager.LocalCallInterface;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.WebFragment;
import com.zenteza.crbtcool.ui.commendPresent.MainFragment;
import com.zenteza.crbtcool.ui.player.subPlayer.SubPlayer;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.api.LOG;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-call state between methods. Every callback captures its own locals, so several
 * operations can be in flight at once without sharing anything except lastClickCTBTTime.
 */
public final class ServiceManager { 
	/**
	 * Created on the first getInstance call and then kept in this static field for the life of the
	 * process.
	 */
	private static ServiceManager serviceManager;
	
	/**
	 * Time in milliseconds of the last purchaseCRBTLocal request that passed the SIM check. It
	 * starts at 0, so the first request is always far more than 1000 ms after it and goes through.
	 */
	private long lastClickCTBTTime;
	
	/**
	 * Private so that callers obtain the shared object through getInstance.
	 */
	private ServiceManager() {
	}
	
	/**
	 * A null or empty flag means no restriction is recorded, so listening is allowed; otherwise
	 * the PlayModel decides from its own flag. commendCrbt and presentCRBT use this to reject
	 * items before opening MainFragment.
	 */
	private boolean allowCRBTListen(PlayModel playModel){
		if (TextUtils.isEmpty(playModel.flag)) {
			return true;
		} else {
			return playModel.allowCRBTListen();
		}
	}
	
	/**
	 * The null check and creation are not synchronized; callers get the same object once it
	 * exists.
	 */
	public static ServiceManager getInstance(){
		if (serviceManager == null) {
			serviceManager = new ServiceManager();
		}
		return serviceManager;
	}
	
	/**
	 * 检查SIM卡
	 */
	private boolean haveSimCard(Context ctx, boolean needShowToast) {
		// A null context skips the check and reports true. Only a null IMSI counts as missing, so
		// an empty string passes as a present card.
		if (null != ctx) {
			String imsi = PhoneUtil.getInstance(ctx).getIMSI();
			if (imsi == null) {
				if (needShowToast) {
					// The toast is optional so callers can probe silently; every caller in this
					// class passes true.
					AppUtils.showToast(ctx, ctx.getString(R.string.insert_sim_card));
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 保存铃声
	 */
	private void saveRingInfo(Context context,PlayModel playModel, String ringPath){
		// Records a ring file saved from a PlayModel so it can be listed and later removed by
		// delRingInfo, which deletes by the same path column.
		DefaultDAO defaultDAO = new DefaultDAO(context);
		// Looks the ring up by file path first. Setting the same file twice therefore leaves one
		// row rather than two, and a null result list is treated like an empty one.
		List<Ring> balls = defaultDAO.queryToModel(Ring.class, true, "path=?", new String[]{ringPath}, null);
		if (balls == null || balls.size() == 0) {//防止重复添加
			Ring ball = new Ring();
			ball.resID = playModel.resID;
			// Every ring recorded through this method gets type 2, whatever the PlayModel's own
			// type is.
			ball.type = 2;
			ball.musicName = playModel.musicName;
			ball.songerName = playModel.songerName;
			ball.path = ringPath;
			defaultDAO.insert(ball);
		}
	}
	
	/**
	 * Shows the candidate lyrics as a list inside a dialog; tapping one makes it the application's
	 * current lyric. searchLyric calls it only when the server returns more than one result, but a
	 * null or empty list is still handled with a toast and no dialog.
	 */
	private void selectLyric(final Context context, final List<Lyric> list){
		if(list == null || list.isEmpty()) {
			Toast.makeText(context, R.string.find_no_lyric, Toast.LENGTH_SHORT).show();
			return;
		}
		ListView listView = new ListView(context);
		listView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		listView.setAdapter(new ArrayAdapter<Lyric>(context, android.R.layout.simple_list_item_1, list){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The row reuses the stock one-line layout but replaces its text, so the Lyric's
				// own toString is never shown.
				Lyric item = getItem(position);
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				// Each row reads song and singer joined by a spaced triple dash, e.g. "Song A ---
				// Singer B", coloured from the current skin.
				textView.setText(item.song + " --- " + item.singer);
				textView.setTextColor(ResManager.getInstance(context).getColor(R.color.dialogMsg));
				return view;
			}
		});
		// The returned dialog id is kept so the item listener, attached after the dialog exists,
		// can close exactly this dialog.
		final String dlg = DialogManager.showDialog(context, context.getString(R.string.search_lyric), "DIALOG_ICON_DEFAULT", listView, null, null, null, null, null);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is backed by this same list, so a row position indexes it directly.
				Lyric lyric = list.get(position);
				ImusicApplication.getInstence().setLyricString(lyric.lyric);
				DialogManager.closeDialog(dlg);
			}
		});
		
	}
	
	/**
	 * String.valueOf turns a null name into the text "null" rather than throwing. Slashes and
	 * backslashes become underscores so a name cannot add directory levels to the file path, e.g.
	 * "AC/DC" becomes "AC_DC".
	 */
	private static String toFileNamePart(String name) {
		return String.valueOf(name).replace('/', '_').replace('\\', '_');
	}
	
	/**
	 * Success is posted as what 0 and failure as what 1, the reverse of the 1-for-success code
	 * most other methods in this class post. Handlers used with setDefaultRing must read it that
	 * way.
	 */
	private void sendSetDefaultRingHandler(Handler handler, boolean isSuccess) {
		if (handler != null) {
			handler.obtainMessage(isSuccess ? 0 : 1).sendToTarget();
		}
	}
	
	@SuppressLint("NewApi")
	public void addMusicToPlaylist(final Context context, final List<MusicInfo> musicList, final Handler handler){
		if (musicList == null || musicList.size() == 0) {
			Toast.makeText(context, R.string.select_adding_music, Toast.LENGTH_SHORT).show();
			return;
		}
		
		ResManager resManager = ResManager.getInstance(context);
		final ListView listView = new ListView(context);
		listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		listView.setDivider(null);
		final List<String> data = new ArrayList<String>();
		// Row i of the list shows allPlayList.get(i).name, so a tapped position below
		// allPlayList.size() maps straight back to its playlist.
		final List<PlayList> allPlayList = PlaylistManager.getAllPlayList(context);
		for (PlayList playList : allPlayList) {
			data.add(playList.name);
		}
		// The extra entry is always last; the adapter's getView and the click listener both rely
		// on that position.
		data.add(context.getString(R.string.new_my_song_list));
		
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row view is built on every call and convertView is ignored, so the padding
				// is recomputed each time: 10 dp converted to pixels.
				final int dip2px = ViewUtil.dip2px(context, 10);
				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				final LinearLayout linearLayout2 = new LinearLayout(context);
				linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				final TextView textView = new TextView(context);
				linearLayout.addView(linearLayout2);
				// position + 1 < getCount() is true for every row except the last, so playlists
				// get list styling with an icon and separator while the trailing row is drawn as a
				// standalone button. With three playlists the count is 4, positions 0 to 2 are
				// playlist rows and position 3 is the button.
				if (position + 1 < getCount()) {
					SkinManager.getInstance().setStyle(linearLayout, "LIST_ITEM");
					ImageView imageView = new ImageView(context);
					imageView.setImageDrawable(ResManager.getInstance(context).getDrawable("localmusic_playlist"));
					imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					linearLayout2.addView(imageView);
					imageView.setPadding(0, ViewUtil.dip2px(context, 5), 0, 0);
					linearLayout2.addView(textView);
					View view = new View(context);
					// The separator is added before its LayoutParams are read, because a view gets
					// LayoutParams from addView; reading them earlier would return null. The same
					// order holds for textView, added at the line before.
					linearLayout.addView(view);
					view.getLayoutParams().width = LayoutParams.MATCH_PARENT;
					view.getLayoutParams().height = DataConvertUtil.dip2px(context, 1);
					SkinManager.getInstance().setStyle(view, "LIST_ITEM_SEPARATOR");
					textView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
					textView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					textView.setPadding(dip2px, 0, 0, 0);
					SkinManager.getInstance().setStyle(textView, "LIST_ITEM_TITLE_2");
					linearLayout2.setPadding(dip2px, dip2px, dip2px, dip2px);
				} else {
					linearLayout2.addView(textView);
					((LayoutParams) linearLayout2.getLayoutParams()).setMargins(dip2px, dip2px, dip2px, 0);
					textView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
					SkinManager.getInstance().setStyle(textView, "BUTTON_STANDALONG");
					textView.setGravity(Gravity.CENTER);
					linearLayout.setBackgroundDrawable(AppUtils.getSkinDrawable(context, "MAIN_BG"));
				}
				textView.setText(getItem(position));
				return linearLayout;
			}
		});
		
		// The title is formatted with the number of songs. The listener passed last posts what 0,
		// which callers receive as "nothing added", and returns true.
		final String dialogId = DialogManager.showDialog(context, String.format(context.getString(R.string.many_song_add_to_list), musicList.size()), null, listView, null, null, null, null, new IClickListener() {
			
			@Override
			public boolean click(Dialog dlg, View v) {
				if (handler != null) {
					handler.obtainMessage(0).sendToTarget();
				}
				return true;
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is recognised by comparing its text with the "new list" label, so a
				// playlist whose name equals that label also takes the create branch.
				if (!context.getString(R.string.new_my_song_list).equals(data.get(position))) {
					PlayList playList = allPlayList.get(position);
					boolean success = PlaylistManager.addMusic(context, playList, musicList);
					if (handler != null) {
						// what 1 when PlaylistManager reports the songs were added, 0 otherwise.
						handler.obtainMessage(success ? 1 : 0).sendToTarget();
					}
				} else {
					// This opens a second dialog for the name; the picker dialog is closed right
					// after on both paths.
					createPlaylistAndAddMusic(context, musicList, handler);
				}
				DialogManager.closeDialog(dialogId);
			}
		});
	}
	
	public void commendCrbt(Activity act, PlayModel playModel){
		// Stops silently on null arguments. A missing SIM card also stops it, after the toast from
		// haveSimCard.
		if (null == act || null == playModel || !haveSimCard(act, true)) return;
		// A zero resID or a flag that forbids listening is rejected with a toast before any screen
		// is opened.
		if (playModel.resID == 0L || !allowCRBTListen(playModel)) {
			Toast.makeText(act, R.string.current_res_sup_no_crbt_reco, Toast.LENGTH_SHORT).show();
			return;
		}
		int ringType = 2;
		// Type 33 selects ringType 3 and every other type selects 2. The value is passed as the
		// last argument of MainFragment.show, where commendRes passes 1 or 0 instead.
		if (playModel.type == 33) {
			ringType = 3;
		}
		MainFragment.show(act, playModel.resID, true, ringType);
	}

	/**
	 * 推荐
	 */
	public void commendRes(Activity act, PlayModel playModel, boolean bShock){
		if (null == act || null == playModel || !haveSimCard(act, true)) return;
		if (playModel.resID == 0L) {
			Toast.makeText(act, R.string.current_res_sup_no_reco, Toast.LENGTH_SHORT).show();
			return;
		}
		// The third argument is true here and in commendCrbt, and false in presentCRBT and
		// presentRes; bShock chooses 1 or 0 as the last argument.
		MainFragment.show(act, playModel.resID, true, bShock ? 1 : 0);
	}
	
	public void createPlaylist(final Context context, final Handler handler) {
		// Asks for a playlist name of at most 15 characters, enforced by the LengthFilter as the
		// user types. The field is given 6 dp side margins and 10 dp vertical margins.
		final EditText edtName = new EditText(context);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int marginVertical = DataConvertUtil.dip2px(context, 10);
		int marginHorizontal = DataConvertUtil.dip2px(context, 6);
		layoutParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
		edtName.setLayoutParams(layoutParams);
		edtName.setSingleLine(true);
		edtName.setFilters(new InputFilter[]{new LengthFilter(15)});
		ResManager resManager = ResManager.getInstance(context);
		edtName.setBackgroundColor(resManager.getColor(R.color.dlg_edittext_bg));
		edtName.setTextColor(resManager.getColor(R.color.dialogMsg));
		edtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, resManager.getDimension(R.dimen.textsize_middle));
		DialogManager.showDialog(context, context.getString(R.string.new_song_list), null, edtName, context.getString(R.string.sure), new IClickListener() {
			
			@Override
			public boolean click(Dialog dlg, View v) {
				// The name is trimmed, so a name made only of spaces counts as empty.
				String name = edtName.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(context, R.string.input_song_list_name, Toast.LENGTH_SHORT).show();
					// Returns false on an empty or duplicate name and true once creation has been
					// attempted.
					return false;
				} else {
					boolean exist = PlaylistManager.playlistExist(context, name);
					if (exist) {
						Toast.makeText(context, R.string.input_another_song_list_name, Toast.LENGTH_SHORT).show();
						return false;
					}
					boolean createPlayList = PlaylistManager.createPlayList(context, name);
					if (createPlayList) {
						Toast.makeText(context, R.string.song_list_create_succ, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, R.string.song_list_create_fail, Toast.LENGTH_SHORT).show();
					}
					// what 0 is posted whether creation succeeded or failed, so the message works
					// only as a signal to refresh; the outcome is shown by the toast.
					if (handler != null) {
						handler.obtainMessage(0).sendToTarget();
					}
					return true;
				}
			}
		}, context.getString(R.string.cancel), null, null);
	}
	
	public void createPlaylistAndAddMusic(final Context context, final List<MusicInfo> musicList, final Handler handler) {
		// Same name dialog as createPlaylist, but after creating the list it adds musicList to it.
		// addMusicToPlaylist calls it from its trailing row.
		final EditText edtName = new EditText(context);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int marginVertical = DataConvertUtil.dip2px(context, 10);
		int marginHorizontal = DataConvertUtil.dip2px(context, 6);
		layoutParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
		edtName.setLayoutParams(layoutParams);
		edtName.setSingleLine(true);
		edtName.setFilters(new InputFilter[]{new LengthFilter(15)});
		ResManager resManager = ResManager.getInstance(context);
		edtName.setBackgroundColor(resManager.getColor(R.color.dlg_edittext_bg));
		edtName.setTextColor(resManager.getColor(R.color.dialogMsg));
		edtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, resManager.getDimension(R.dimen.textsize_middle));
		DialogManager.showDialog(context, context.getString(R.string.new_song_list), null, edtName, context.getString(R.string.sure), new IClickListener() {
			
			@Override
			public boolean click(Dialog dlg, View v) {
				String name = edtName.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(context, R.string.input_song_lsit_name, Toast.LENGTH_SHORT).show();
					return false;
				} else {
					boolean exist = PlaylistManager.playlistExist(context, name);
					if (exist) {
						Toast.makeText(context, R.string.input_another_song_list_name, Toast.LENGTH_SHORT).show();
						return false;
					}
					boolean createPlayList = PlaylistManager.createPlayList(context, name);
					if (createPlayList) {
						// createPlayList returns only a boolean, so the new list is looked up
						// again by name before songs can be added.
						PlayList playList = PlaylistManager.getPlayList(context, name);
						boolean addMusic = false;
						if (playList != null) {//防止空指针异常
							addMusic = PlaylistManager.addMusic(context, playList, musicList);
						}
						// what 1 only when both creation and adding succeed. If the list was
						// created but adding failed, the user sees the creation-success toast and
						// the handler gets what 0.
						if (addMusic) {
							if (handler != null) {
								handler.obtainMessage(1).sendToTarget();
							}
							LOG.d("imusic", "new PlayList has created and add musicInfo in it");
							return true;
						} else {
							Toast.makeText(context, R.string.song_list_create_succ, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, R.string.song_list_create_fail, Toast.LENGTH_SHORT).show();
					}
					if (handler != null) {
						handler.obtainMessage(0).sendToTarget();
					}
					return true;
				}
			}
		}, context.getString(R.string.cancel), null, null);
	}
	
	public void delCrbt(final Context context, final PlayModel playModel, final Handler handler){
		// Acts only on musicType 2 items; other items, or null arguments, return without a dialog
		// or handler message.
		if (null == context || null == playModel || playModel.musicType != 2) return;
		
		String typeName;
		// Type 33 uses the music_box label and anything else the crbt label. The label fills the
		// confirmation text and the fallback result text.
		if (playModel.type == 33) {
			typeName = context.getString(R.string.music_box);
		} else {
			typeName = context.getString(R.string.crbt);
		}
		
		DialogManager.showAlertDialog(context, context.getString(R.string.prompt),
				String.format(context.getString(R.string.del_current_music_box), typeName),
				context.getString(R.string.sure), new DialogManager.IClickListener() {
					@Override
					public boolean click(Dialog dlg, View v) {
						CmdCrDelete command = new CmdCrDelete();
						command.request.resId = playModel.resID;
						NetworkManager.getInstance().connector(context,
								command, new QuietHandler(context) {
							@Override
							protected void networkEnd(Object output) {
								if (output instanceof CmdCrDelete) {
									CmdCrDelete result = (CmdCrDelete) output;
									// The server's resInfo text is shown when present; otherwise a
									// local success or failure text is formatted from resCode.
									String resultMsg = result.response.resInfo;
									if (TextUtils.isEmpty(resultMsg)) {
										if (result.response.resCode == 0) {
											resultMsg = String.format(context
													.getString(R.string.del_music_box_succ),
													typeName);
										} else {
											resultMsg = String.format(context
													.getString(R.string.del_music_box_fail),
													typeName);
										}
									}
									Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT)
											.show();
									// Only a resCode of 0 removes the local CRBTInfo row and
									// restarts InformationService with argument 1, as
									// setDefaultCRBT also does after success.
									if (result.response.resCode == 0) {
										//删除本地彩铃记录
										String imsi = PhoneUtil.getInstance(context)
												.getIMSI();
										if (TextUtils.isEmpty(imsi)) {
											// Without an IMSI, the same fixed fallback that
											// getMyCrList stores is used, so rows saved under that
											// fallback are still matched.
											imsi = "999999999999999";
										}
										DefaultDAO defaultDAO = new DefaultDAO(context);
										// Deletes by resID and IMSI together, so rows cached for
										// another SIM's IMSI are left alone.
										defaultDAO.delete(CRBTInfo.class, "resID=? and imsi=?",
												new String[] {
														String.valueOf(playModel.resID), imsi });
										
										InformationService.start(context, 1);
									}
									// what 1 on resCode 0 and 0 otherwise. A reply of any other
									// command type and a network error both post 0 as well.
									if (handler != null) {
										handler.obtainMessage(result.response.resCode == 0 ? 1 : 0)
												.sendToTarget();
									}
								} else {
									if (handler != null) {
										handler.sendEmptyMessage(0);
									}
								}
							}

							@Override
							protected void networkError(Object startCmd,
									String networkType, String errorMsg) {
								Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
								if (handler != null) {
									handler.sendEmptyMessage(0);
								}
							}
						});
						return true;
					}
				}, context.getString(R.string.cancel), null);
	}

	public void delFavorite(final Context context, final PlayModel playModel, final Handler handler){
		// musicType 1 favourites live only in the local table and are removed by path at once.
		// musicType 0 needs the server first, and any other musicType does nothing and posts no
		// message.
		if (playModel.musicType == 1) {
			DefaultDAO defaultDAO = new DefaultDAO(context);
			long delete = defaultDAO.delete(Favorite.class, "path=?", new String[] {playModel.musicUrl});
			// delete returns the number of removed rows, so 0 means no favourite had this path and
			// is reported as a failure.
			if (delete > 0) {
				AppUtils.showToast(context, context.getString(R.string.delete_succ));
				if (handler != null) {
					handler.sendEmptyMessage(1);
				}
			} else {
				AppUtils.showToast(context, context.getString(R.string.delete_favorite_fail));
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}
		} else if (playModel.musicType == 0) {
			CmdDelFavorite command = new CmdDelFavorite();
			command.request.resId = playModel.resID;
			command.request.resType = playModel.type;
			NetworkManager.getInstance().connector(context, command, new QuietHandler(context) {
				@Override
				protected void networkEnd(Object output) {
					if (output instanceof CmdDelFavorite) {
						CmdDelFavorite result = (CmdDelFavorite) output;
						// Only after the server accepts is local state changed: the model's
						// favourite flag is cleared and saved, and the Favorite row is removed by
						// resID and type.
						if (result.response.resCode == 0) {
							playModel.setFavOnline(context, false);
							DefaultDAO defaultDAO = new DefaultDAO(context);
							defaultDAO.updateByPrimaryKey(playModel);
							defaultDAO.delete(Favorite.class, "resID=? and type=?", new String[]{String.valueOf(playModel.resID), String.valueOf(playModel.type)});
							AppUtils.showToast(context, context.getString(R.string.delete_succ));
							if (handler != null) {
								handler.sendEmptyMessage(1);
							}
						} else {
							AppUtils.showToast(context, context.getString(R.string.delete_favorite_fail));
							if (handler != null) {
								handler.sendEmptyMessage(0);
							}
						}
					}
				}
			});
		}
	}
	
	public void delFavorite(final Context context, final List<Favorite> favorites, final Handler handler) {
		// The "deleting" toast is shown before any work, whatever the input.
		Toast.makeText(context, R.string.deleting, Toast.LENGTH_SHORT).show();
		final List<Favorite> localFavList = new ArrayList<Favorite>();
		final List<Favorite> onlineFavList = new ArrayList<Favorite>();
		// Splits the selection by isOnline; a null or empty list leaves both parts empty.
		if (favorites != null && !favorites.isEmpty()) {
			for (Favorite fav : favorites) {
				if (fav.isOnline) {
					onlineFavList.add(fav);
				} else {
					localFavList.add(fav);
				}
			}
		}
		
		boolean localDelSuccess = true;
		final DefaultDAO defaultDAO = new DefaultDAO(context);
		if (!localFavList.isEmpty()) {
			// Local favourites are deleted right away by path. localDelSuccess is true when at
			// least one row went, and stays true when there were none to delete.
			long deleteReportBeanList = defaultDAO.deleteListByField(localFavList, "path=?", new String[]{"path"});
			localDelSuccess = deleteReportBeanList > 0;
		}
		
		if (!onlineFavList.isEmpty()) {
			StringBuilder resIdsStr = new StringBuilder();
			StringBuilder typesStr = new StringBuilder();
			// Builds two parallel lists in the same order, ids joined by commas and types by
			// pipes. Favourites (101, type 1) and (202, type 3) give "101,202" and "1|3".
			for (Favorite fav : onlineFavList) {
				if (resIdsStr.length() > 0) {
					resIdsStr.append(",");
				}
				if (typesStr.length() > 0) {
					typesStr.append("|");
				}
				resIdsStr.append(fav.resID);
				typesStr.append(fav.type);
			}
			CmdBatchDelFavorite cmdBatchDelFavorite = new CmdBatchDelFavorite();
			cmdBatchDelFavorite.request.resId = resIdsStr.toString();
			cmdBatchDelFavorite.request.resType = typesStr.toString();
			NetworkManager.getInstance().connector(context, cmdBatchDelFavorite,
					new QuietHandler(context) {
						@Override
						protected void networkEnd(Object output) {
							if (output instanceof CmdBatchDelFavorite) {
								CmdBatchDelFavorite result = (CmdBatchDelFavorite) output;
								// Local rows for online favourites are removed only after the
								// server returns resCode 0, so a server failure leaves the table
								// unchanged.
								if (result.response.resCode == 0) {
									// 删除本地数据库的收藏
									defaultDAO.deleteListByField(onlineFavList,
											"resID=? and type=?", new String[] { "resID", "type" });
								}
								// When the selection has online items, the toast and handler
								// result come only from the server reply; the outcome of the local
								// delete is not reported.
								String string = result.response.resCode == 0 ? 
										context.getString(R.string.delete_succ) : 
											context.getString(R.string.delete_fail);
								Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
								if (handler != null) {
									handler.obtainMessage(result.response.resCode == 0 ? 1 : 0)
											.sendToTarget();
								}
							}
						}

						@Override
						protected void networkError(Object startCmd, String networkType,
								String errorMsg) {
							// Uses the network error text if there is one, else the generic
							// connection-error string.
							Toast.makeText(
									context,
									TextUtils.isEmpty(errorMsg) ? context
											.getString(R.string.net_conn_error) : errorMsg,
									Toast.LENGTH_SHORT).show();
							if (handler != null) {
								handler.obtainMessage(0).sendToTarget();
							}
						}
					});
		} else {
			// Reached only with no online items. An empty or null selection therefore reports
			// success with what 1.
			Toast.makeText(context, 
					localDelSuccess ? context.getString(R.string.delete_succ) : 
						context.getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
			if (handler != null) {
				handler.obtainMessage(localDelSuccess ? 1 : 0).sendToTarget();
			}
		}
	}
	
	public void delMusicFromPlaylist(final Context context, final PlayList playList, final List<MusicInfo> musicList, final Handler handler){
		// An empty or null selection stops with a toast before the confirmation dialog.
		if (musicList == null || musicList.size() == 0) {
			Toast.makeText(context, R.string.select_remove_songs, Toast.LENGTH_SHORT).show();
			return;
		}
		String msgName = context.getString(R.string.del_select_song_from_list);
		Collection<?> musicIds = PlaylistManager.getMusicIds(playList);
		// The "delete all" wording is chosen by count only: selection size equals the playlist's
		// size and is above 1. Five of five songs gets it, while one of a one-song list keeps the
		// "selected songs" wording.
		if (musicIds.size() == musicList.size() && musicList.size() > 1) {
			msgName = context.getString(R.string.del_all_song_from_list);
		}
		DialogManager.showAlertDialog(context, context.getString(R.string.prompt), msgName, context.getString(R.string.sure), new IClickListener() {
			
			@Override
			public boolean click(Dialog dlg, View v) {
				// PlaylistManager does the removal on confirm; the handler gets what 1 on success
				// and 0 on failure.
				boolean delMusic = PlaylistManager.delMusic(context, playList, musicList);
				if (handler != null) {
					handler.obtainMessage(delMusic ? 1 : 0).sendToTarget();
				}
				return true;
			}
		}, context.getString(R.string.cancel), null);
	}
	
	public void delRingInfo(final Context context, final PlayModel playModel, final Handler handler){
		String msg = context.getString(R.string.delete_current_virbring);
		// A ring that is currently the default gets a different warning text; the delete itself is
		// the same either way.
		if (RingUtil.isDefault(context, playModel.downloadUrl)) {
			msg = context.getString(R.string.default_vibrring_delete);
		}
		DialogManager.showAlertDialog(context,
				context.getString(R.string.prompt), msg,
				context.getString(R.string.sure),
				new DialogManager.IClickListener() {

					@Override
					public boolean click(Dialog dlg, View v) {
						DefaultDAO defaultDAO = new DefaultDAO(context);
						// downloadUrl is used as the file path key, matching the path saveRingInfo
						// stores.
						long result = defaultDAO.delete(Ring.class, "path=?", new String[]{playModel.downloadUrl});// 删除本地记录信息
						// The media store and MusicInfoManager are touched only when a local Ring
						// row was actually removed.
						if (result > 0) {
							//取消系统媒体库中的铃声标记
							ContentValues values = new ContentValues();
							// Clears IS_RINGTONE for media rows whose _data column equals the file
							// path; the count is only logged.
							values.put(Audio.Media.IS_RINGTONE, false);
							int updateCount = context.getContentResolver().update(Audio.Media.EXTERNAL_CONTENT_URI, values, "_data=?", new String[]{playModel.downloadUrl});
				            LOG.d("imusic", "delete " + updateCount + " ring");
				            // Refreshes the music record for this path from the system database,
				            // then reloads MusicInfoManager once the refresh posts back.
				            MusicInfoManager.updateFromSystemDB(context, playModel.downloadUrl, new Handler() {
								@Override
								public void handleMessage(Message msg) {
									MusicInfoManager.update(context);
								}
							});
							Toast.makeText(context, R.string.delete_virbring_succ, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, R.string.delete_virbring_fail, Toast.LENGTH_SHORT).show();
						}
						if (handler != null) {
							handler.obtainMessage(result > 0 ? 1 : 0).sendToTarget();
						}
						return true;
					}
				}, context.getString(R.string.cancel), null);
	}

	public void favorite(final Context context, final PlayModel playModel, final Handler handler){
		// The Favorite is filled from the PlayModel up front. Only the musicType 1 path inserts
		// this object; the online path builds its own after the server accepts.
		Favorite favorite = new Favorite();
		favorite.musicName = playModel.musicName;
		favorite.songerName = playModel.songerName;
		favorite.path = playModel.musicUrl;
		favorite.resID = playModel.resID;
		favorite.type = playModel.type;
		favorite.pinyin = Pinyin4JUtil.converterToSpell(favorite.musicName);
		// isOnline is derived from musicType, so musicType 0 is the server-backed kind in this
		// class.
		favorite.isOnline = playModel.musicType == 0;
		favorite.flag = playModel.flag;
		final DefaultDAO defaultDAO = new DefaultDAO(context);
		if (playModel.musicType == 1) {
			List<Favorite> queryToModel = defaultDAO.queryToModel(Favorite.class, true, "path=?",
					new String[] { playModel.musicUrl }, null);
			// A path already in favourites shows the same "added" toast and returns without a
			// handler message. The online duplicate check below posts what 0.
			if (!queryToModel.isEmpty()) {
				AppUtils.showToast(context, context.getString(R.string.add_to_my_best_love));
				return;
			} else {
				long result = defaultDAO.insert(favorite);
				// An insert result of -1 is treated as failure; any other value as success.
				if (result != -1) {
					AppUtils.showToast(context, context.getString(R.string.add_to_my_best_love));
					if (handler != null) {
						handler.sendEmptyMessage(1);
					}
				} else {
					AppUtils.showToast(context, context.getString(R.string.add_to_my_best_love_fail));
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
			}
		} else if (playModel.musicType == 0) {
			// Online favourites are matched by resID and type, since they carry no local path.
			List<Favorite> queryToModel = defaultDAO.queryToModel(Favorite.class, true,
					"resID=? and type=?", new String[] {String.valueOf(playModel.resID),String.valueOf(playModel.type) }, null);
			if (!queryToModel.isEmpty()) {
				AppUtils.showToast(context, context.getString(R.string.add_to_my_best_love));
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
				return;
			}
			CmdFavorite command = new CmdFavorite();
			command.request.resId = playModel.resID;
			command.request.resType = playModel.type;
			NetworkManager.getInstance().connector(context, command, new QuietHandler(context) {
				@Override
				protected void networkEnd(Object output) {
					if (output instanceof CmdFavorite) {
						CmdFavorite result = (CmdFavorite)output;
						if (result.response.resCode == 0) {
							// After the server accepts, the model's favourite flag is set and
							// saved, and a local Favorite row with isOnline true and no path is
							// inserted.
							playModel.setFavOnline(context, true);
							Favorite favorite = new Favorite();
							favorite.musicName = playModel.musicName;
							favorite.songerName = playModel.songerName;
							favorite.resID = playModel.resID;
							favorite.type = playModel.type;
							favorite.flag = playModel.flag;
							favorite.isOnline = true;
							favorite.pinyin = Pinyin4JUtil.converterToSpell(favorite.musicName);
							defaultDAO.insert(favorite);
							defaultDAO.updateByPrimaryKey(playModel);
							AppUtils.showToast(context, context.getString(R.string.add_to_my_best_love));
							if (handler != null) {
								handler.sendEmptyMessage(1);
							}
						} else {
							AppUtils.showToast(context, context.getString(R.string.add_to_my_best_love_fail));
							if (handler != null) {
								handler.sendEmptyMessage(0);
							}
						}
					}
				}
				@Override
				protected void networkError(Object startCmd,
						String networkType, String errorMsg) {
					// The raw network error text is shown, and the handler gets what 0.
					Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
			});
		}
	}
	
	/**
	 * 获取我的彩铃列表
	 */
	public void getMyCrList(final Context context, final Handler handler){
		// Fetches the user's CRBT items and ring boxes and mirrors them into the CRBTInfo table
		// for the current IMSI. Rows are inserted or updated, then rows for that IMSI that the
		// server no longer lists are deleted.
		NetworkManager.getInstance().connector(context, new CmdCrList(), new QuietHandler(context) {
			@Override
			protected void networkEnd(Object output) {
				if (output instanceof CmdCrList) {
					CmdCrList cmdCrList = (CmdCrList) output;
					List<CRBTInfo> crbtInfos = new ArrayList<CRBTInfo>();
					StringBuilder builder = new StringBuilder();
					// pos runs across both lists, so ring boxes are indexed after all colour
					// rings. Two rings and one box get indexes 0, 1 and 2.
					int pos = 0;
					String imsi = PhoneUtil.getInstance(context).getIMSI();
					// Same fixed IMSI fallback as delCrbt, so a device without an IMSI still has a
					// consistent key.
					if (TextUtils.isEmpty(imsi)) {
						imsi = "999999999999999";
					}
					if (cmdCrList.response.colorRingList != null && cmdCrList.response.colorRingList.size() > 0) {
						// The opening bracket is written only when there is at least one item; an
						// empty reply leaves the builder empty.
						builder.append("(");
						for (ColorRing colorRing : cmdCrList.response.colorRingList) {
							CRBTInfo crbtInfo = new CRBTInfo();
							crbtInfo.resID = colorRing.resId;
							crbtInfo.type = colorRing.resType;
							crbtInfo.name = colorRing.resName;
							crbtInfo.singger = colorRing.singer;
							crbtInfo.isDefault = colorRing.isDefault;
							crbtInfo.price = colorRing.price;
							crbtInfo.desc = colorRing.resDesc;
							crbtInfo.validity = colorRing.validity;
							crbtInfo.index = pos;
							crbtInfo.canUse = colorRing.canUse;
							crbtInfo.imsi = imsi;
							crbtInfo.colorRingId = colorRing.colorRingId;
							
							crbtInfos.add(crbtInfo);
							builder.append(crbtInfo.resID).append(",");
							pos++;
						}
					}
					if (cmdCrList.response.ringBoxList != null && !cmdCrList.response.ringBoxList.isEmpty()) {
						if (builder.length() == 0) {
							builder.append("(");
						}
						for (RingBox ringBox : cmdCrList.response.ringBoxList) {
							CRBTInfo crbtInfo = new CRBTInfo();
							crbtInfo.resID = ringBox.resId;
							crbtInfo.type = ringBox.resType;
							crbtInfo.name = ringBox.resName;
							crbtInfo.isDefault = ringBox.isDefault;
							crbtInfo.price = ringBox.price;
							crbtInfo.desc = ringBox.resDesc;
							crbtInfo.pic = ringBox.resPic;
							crbtInfo.setCrList(ringBox.colorRingList);
							crbtInfo.index = pos;
							crbtInfo.canUse = ringBox.canUse;
							crbtInfo.visitCount = ringBox.visitCount;
							crbtInfo.imsi = imsi;
							crbtInfo.colorRingId = ringBox.colorRingId;
							crbtInfo.validity = ringBox.validity;
							crbtInfos.add(crbtInfo);
							builder.append(crbtInfo.resID).append(",");
							pos++;
						}
					}
					// Drops the trailing comma and closes the list. Ids 11, 12 and 30 give
					// "(11,12,30)".
					if (builder.toString().endsWith(",")) {
						builder.deleteCharAt(builder.length() - 1);
					}
					if (builder.length() > 0) {
						builder.append(")");
					}
					// 保存当前的彩铃播放模式
					if (cmdCrList.response.playmode != null) {
						// The play mode is saved under config "imusic", key "crbt_mode", only when
						// the reply carries one.
						SharedPreferencesUtil.setConfig(context, "imusic", "crbt_mode", cmdCrList.response.playmode);
					}
					DefaultDAO defaultDAO = new DefaultDAO(context);
					// Rows are matched on resID, type and IMSI, and only the listed columns are
					// updated on a match.
					defaultDAO.insertOrUpdateByField(crbtInfos, new String[]{"name", "singger", "isDefault", "price", "desc", "pic", "crList",
							"sort_index", "canUse", "colorRingId" }, "resID=? and type=? and imsi=?", new String[]{"resID", "type", "imsi"});
					// Any non-empty list is at least three characters, e.g. "(7)". The first
					// branch runs whenever the server returned items, and the second clears every
					// row for this IMSI when it returned none.
					if (builder.length() > 2) {
						defaultDAO.delete(CRBTInfo.class, "resID not in " + builder.toString() + " and imsi=" + imsi, null);
					} else {
						defaultDAO.delete(CRBTInfo.class, "imsi=?", new String[] {imsi});
					}
					if (handler != null) {
						// what 1 means the table was synced. Another reply type or a network error
						// posts 0 and leaves the table untouched.
						handler.obtainMessage(1).sendToTarget();
					}
				} else {
					if (handler != null) {
						handler.obtainMessage(0).sendToTarget();
					}
				}
			}
			@Override
			protected void networkError(Object startCmd, String networkType,
					String errorMsg) {
				if (handler != null) {
					handler.obtainMessage(0).sendToTarget();
				}
			}
		});
	}

	public void presentCRBT(Activity act, PlayModel playModel){
		if (null == act || null == playModel || !haveSimCard(act, true)) return;
		// Besides the checks in commendCrbt, musicType 1 items are refused here.
		if (playModel.resID == 0L || playModel.musicType == 1 || !allowCRBTListen(playModel)) {
			Toast.makeText(act, R.string.current_res_sup_no_crbt_pres, Toast.LENGTH_SHORT).show();
			return;
		}
		int ringType = 2;
		if (playModel.type == 33) {
			ringType = 3;
		}
		// Same ringType choice as commendCrbt, but with false as the third argument.
		MainFragment.show(act, playModel.resID, false, ringType);
	}

	/**
	 * 赠送
	 */
	public void presentRes(Activity act, PlayModel playModel, boolean bShock){
		if (null == act || null == playModel || !haveSimCard(act, true)) return;
		if (playModel.resID == 0L) {
			Toast.makeText(act, R.string.current_res_sup_no_pres, Toast.LENGTH_SHORT).show();
			return;
		}
		// Same as commendRes except for the false third argument and its own toast text.
		MainFragment.show(act, playModel.resID, false, bShock ? 1 : 0);
	}

	/**
	 * 点播彩铃
	 */
	public void purchaseCRBT(Activity act, PlayModel playModel) {
		// Goes through purchaseCRBTLocal with autoCloseSeconds 0, so a progress dialog is shown
		// and no LocalCallInterface is attached.
		purchaseCRBTLocal(act, playModel.resID, true, 0, null);
	}
	
	public void purchaseCRBTAuto(Activity act, PlayModel playModel, boolean bQueryOnly,
			int autoCloseSeconds) {
		// Passes the caller's autoCloseSeconds: a positive value skips the progress dialog and
		// closes the result dialog after that many seconds.
		purchaseCRBTLocal(act, playModel.resID, bQueryOnly, autoCloseSeconds, null);
	}
	
	
	
	/**
	 * 购买彩铃
	 */
	public void purchaseCRBTLocal(final Context ctx, final long resId, final boolean bQueryOnly,
			final int autoCloseSeconds, final LocalCallInterface localCall) {
		// Without a SIM card nothing is sent, after the toast from haveSimCard.
		if (haveSimCard(ctx, true)) {
			long thisClickTime = System.currentTimeMillis();
			// Requests less than 1000 ms after the previous one are dropped, and the stored time
			// still moves forward. With taps at 5000, 5800 and 6600 ms, the second and third are
			// both dropped because each is 800 ms after the one before.
			if (thisClickTime - lastClickCTBTTime < 1000) {
				lastClickCTBTTime = thisClickTime;
				return;
			}
			lastClickCTBTTime = thisClickTime;
			
			// The dialog ids live in AtomicReference holders so the anonymous callbacks can read
			// and replace them after this method returns.
			final AtomicReference<String> localProgressFlag = new AtomicReference<String>();
			// The progress dialog appears only when autoCloseSeconds is 0; otherwise its holder
			// stays null.
			if (autoCloseSeconds == 0) {
				localProgressFlag.set(DialogManager.showProgressDialog(ctx,
						ctx.getString(R.string.loading_crbt_data)));
			}
			final AtomicReference<String> localDialogFlag = new AtomicReference<String>();
			
			CmdCrPurchaseLocal command = new CmdCrPurchaseLocal();
			command.request.resId = resId;
			NetworkManager.getInstance().connector(ctx, command, new QuietHandler(ctx) {
				@Override
				protected void networkEnd(Object output) {
					//如果准备关闭或者已经关闭就不弹对话框
					if (autoCloseSeconds != 0 || DialogManager.isProgressShowing(localProgressFlag.get())) {
						// Unless auto-close is in use, the result dialog is shown only while the
						// progress dialog is still up, so a user who dismissed it sees nothing.
						// The server supplies the title, message and buttons.
						CmdCrPurchaseLocal result = (CmdCrPurchaseLocal) output;
						int resCode = result.response.result.type;
						String title = result.response.result.title;
						String message = result.response.result.message;
						List<Button> button = result.response.result.buttons;
						localDialogFlag.set(DialogManager.showLocalDialog(
								ctx, title, message, false, button, localCall));
						// A positive value schedules a close on the main looper after
						// autoCloseSeconds × 1000 ms, e.g. 5 gives 5000 ms. A negative value shows
						// the dialog with neither progress nor auto-close.
						if (autoCloseSeconds > 0) {
							new Handler(Looper.getMainLooper()) {
								@Override
								public void handleMessage(Message msg) {
									// The holder is cleared after closing so the timed close runs
									// at most once.
									if (!TextUtils.isEmpty(localDialogFlag.get())) {
										DialogManager.closeDialog(localDialogFlag.get());
										localDialogFlag.set(null);
									}
								}
							}.sendEmptyMessageDelayed(0, autoCloseSeconds * 1000);
						}
						// Closes the progress dialog; when auto-close was used its holder is null.
						DialogManager.closeDialog(localProgressFlag.get());
					}
				}
				
				@Override
				public void networkError(Object output, String networkType, String errorMsg) {
					try {
						//如果准备关闭或者已经关闭就不弹对话框
						if (autoCloseSeconds == 0 && !DialogManager.isProgressShowing(localProgressFlag.get())){
							return;
						}
						// The command object may still carry a result dialog from the server. Any
						// exception while reading it, such as a missing response, falls back to a
						// toast with the error text or a default string.
						CmdCrPurchaseLocal result = (CmdCrPurchaseLocal) output;
						int resCode = result.response.result.type;
						String title = result.response.result.title;
						String message = result.response.result.message;
						List<Button> button = result.response.result.buttons;
						localDialogFlag.set(DialogManager.showLocalDialog(
								ctx, title, message, false, button, localCall));
						super.onError(output);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ctx, TextUtils.isEmpty(errorMsg) ? ctx.getString(R.string.net_conected_fail)
								: errorMsg, Toast.LENGTH_SHORT).show();
					}
					// Reached on every path that did not return early, so the progress dialog does
					// not outlive the request.
					DialogManager.closeDialog(localProgressFlag.get());
				}
			});
		}
	}
	
	/**
	 * 购买相关资源
	 */
	public void purchaseRes(final Activity act, final long resId, final int resType, final boolean isPurchase, final Handler handler){
		final AtomicReference<String> localProgressFlag = new AtomicReference<String>();
		// Unlike purchaseCRBTLocal, a progress dialog is always shown; there is no SIM check and
		// no click throttle.
		localProgressFlag.set(DialogManager.showProgressDialog(act, act.getString(R.string.requsting_data)));
		final AtomicReference<String> localDialogFlag = new AtomicReference<String>();
		final CmdResPurchaseLocal command = new CmdResPurchaseLocal();
		command.request.resId = resId;
		command.request.resType = resType;
		// purchaseType is 2 when isPurchase is true and 1 otherwise.
		command.request.purchaseType = isPurchase ? 2 : 1;
		NetworkManager.getInstance().connector(act, command, new QuietHandler(act) {
			@Override
			protected void networkEnd(Object output) {
				//如果准备关闭或者已经关闭就不弹对话框
				if (DialogManager.isProgressShowing(localProgressFlag.get())){
					CmdResPurchaseLocal result = (CmdResPurchaseLocal) output;
					int resCode = result.response.result.type;
					String title = result.response.result.title;
					String message = result.response.result.message;
					List<Button> button = result.response.result.buttons;
					
					// Turns the dialog's reply into handler messages. "download" posts what 1 with
					// the URL as obj, "finish" posts 1 or 0 from its "return" field, and "cancel"
					// posts -1. Other types post nothing, and unparsable text posts 0.
					LocalCallInterface localCallback = new LocalCallInterface() {
						
						@Override
						public void onFinished(String params) {
							try {
								// Empty params or a null handler leave nothing to report, so the
								// reply is ignored.
								if (TextUtils.isEmpty(params) || handler == null) {
									return;
								}
								JSONObject js = new JSONObject(params);
								String type = JSONUtil.getString(js, "type", null);
								if ("download".equals(type)) {
									String url = JSONUtil.getString(js, "url", null);
									handler.obtainMessage(1, url).sendToTarget();
								} else if ("finish".equals(type)) {
									// "return" defaults to 1 when absent, so
									// {"type":"finish","return":0} posts what 1 while a finish
									// without "return" posts 0.
									handler.obtainMessage(JSONUtil.getInt(js, "return", 1) == 0 ? 1 : 0 , null).sendToTarget();
								} else if ("cancel".equals(type)) {
									handler.obtainMessage(-1, null).sendToTarget();
								}
							} catch (JSONException e) {
								if (handler != null) {
									handler.obtainMessage(0, null).sendToTarget();
								}
								e.printStackTrace();
							}
						}
					};
					localDialogFlag.set(DialogManager.showLocalDialog(
							act, title, message, false, button, localCallback));
					DialogManager.closeDialog(localProgressFlag.get());
				}
			}
			
			@Override
			protected void networkError(Object startCmd, String networkType,
					String errorMsg) {
				//如果准备关闭或者已经关闭就不弹对话框
				if (DialogManager.isProgressShowing(localProgressFlag.get())) {
					try {
						// The error dialog gets no callback, so its buttons never reach the
						// caller's handler. If no result can be read, the toast fallback is used
						// instead.
						CmdResPurchaseLocal result = (CmdResPurchaseLocal) startCmd;
						String title = result.response.result.title;
						String message = result.response.result.message;
						List<Button> button = result.response.result.buttons;
						localDialogFlag.set(DialogManager.showLocalDialog(
								context, title, message, false, button, null));
					} catch (Exception e) {
						Toast.makeText(context, TextUtils.isEmpty(errorMsg) ? act
								.getString(R.string.net_conected_fail)
								: errorMsg, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					DialogManager.closeDialog(localProgressFlag.get());
				}
			}
		});
	}
	
	public void replyNotification(final Context context, Notification notification) {
		// A null notification or context does nothing.
		if (notification == null) {
			return;
		}
		if (context == null) {
			return;
		}
		// Marking as read happens once. The local row is saved, and the server is told only for
		// notifications with a positive id, with no reply handler.
		if (!notification.isRead) {
			notification.isRead = true;
			DefaultDAO defaultDAO = new DefaultDAO(context);
			defaultDAO.updateByPrimaryKey(notification);
			if (notification.notificationId > 0) {
				CmdReadNotify cmdReadNotify = new CmdReadNotify();
				cmdReadNotify.request.id = String.valueOf(notification.notificationId);
				NetworkManager.getInstance().connector(context, cmdReadNotify, null);
			}
		}
		// A PlayModel is built from the notification's resource fields and marked playing; each
		// kind below sets musicType and picks the screen.
		PlayModel playModel = new PlayModel();
		playModel.resID = notification.resID;
		playModel.type = notification.type;
		playModel.isPlaying = true;
		playModel.musicName = notification.resName;
		playModel.musicUrl = notification.url;
		switch (notification.kind) {
		// Kinds 1 and 4 open the sub player with musicType 2; kind 4 also records the item in the
		// local CRBTInfo table first.
		case 1:
		case 4:
			if (notification.kind == 4) {
				//记录该彩铃到我的彩铃
				CRBTInfo crbtInfo = new CRBTInfo();
				crbtInfo.resID = notification.resID;
				crbtInfo.type = notification.type;
				crbtInfo.name = notification.resName;
				DefaultDAO defaultDAO = new DefaultDAO(context);
				// Inserts or updates by resID, type and IMSI, writing only resID, name and type.
				defaultDAO.insertOrUpdate(crbtInfo, new String[] {"resID", "name", "type"}, "resID=? and type=? and imsi=?"
						, new String[] {"resID", "type", "imsi"});
			}
			playModel.musicType = 2;
			SubPlayer.show(context, Arrays.asList(playModel), false);
			break;
		case 5:
		// Kinds 2 and 5 open the sub player with musicType 3.
		case 2:
			playModel.musicType = 3;
			SubPlayer.show(context, Arrays.asList(playModel), false);
			break;
		case 6:
		case 3:
		case 8:
			// Kinds 3, 6 and 8 play in the main player as musicType 0 items.
			playModel.musicType = 0;
			ImusicApplication.getInstence().getMainPlayer().playMusic(playModel);
			break;
		case 7:
			// Kind 7 opens the notification's URL in a web screen titled with the resource name.
			WebFragment.show(context, notification.resName, notification.url);
			break;
		case 9:
		case 10:
			// Kinds 9 and 10 fetch the ring box first. Other kinds only get the read marking
			// above.
			CmdGetRingbox cmdGetRingboxList = new CmdGetRingbox();
			cmdGetRingboxList.request.resId = playModel.resID;
			NetworkManager.getInstance().connector(context, cmdGetRingboxList, new QuietHandler(
					context) {

				@Override
				protected void networkEnd(Object output) {
					if (output instanceof CmdGetRingbox) {
						CmdGetRingbox cmdRingboxList = (CmdGetRingbox) output;
						RingBox ringBox = cmdRingboxList.response.result;
						// The ring box plays only if the server says it can be used and it has a
						// ring list; otherwise nothing is shown.
						if (ringBox != null && ringBox.canUse && ringBox.colorRingList != null) {
							List<PlayModel> list = new ArrayList<PlayModel>();
							for (ColorRing colorRing : ringBox.colorRingList) {
								PlayModel pm = new PlayModel();
								pm.resID = colorRing.resId;
								pm.type = colorRing.resType;
								pm.musicName = colorRing.resName;
								pm.songerName = colorRing.singer;
								pm.price = colorRing.price;
								pm.musicType = 2;
								// Only the first ring is marked playing, so playback starts at the
								// top of the box.
								if (list.isEmpty()) {
									pm.isPlaying = true;
								}
								list.add(pm);
							}
							SubPlayer.playRingBox(context, list, ringBox.resName,
									ringBox.resId, ringBox.resType, ringBox.colorRingId, false);
						}
					}
				}
			});
			break;
		}
		
	}
	
	public void searchLyric(final Context context) {
		// Fields are prefilled from the current play model, or left empty when nothing is loaded.
		String musicName = "";
		String singerName = "";
		PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
		if (playModel != null) {
			musicName = playModel.musicName;
			singerName = playModel.songerName;
		}
		
		View view = SkinManager.getInstance().layoutInflate(context, R.layout.search_lyric);
		view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ResManager resManager = ResManager.getInstance(context);
		
		final EditText edtMusicName = (EditText) view.findViewById(R.id.edtMusicName);
		edtMusicName.setBackgroundColor(resManager.getColor(R.color.dlg_edittext_bg));
		edtMusicName.setTextColor(resManager.getColor(R.color.dialogMsg));
		edtMusicName.setText(musicName);
		final EditText edtSingerName = (EditText) view.findViewById(R.id.edtSingerName);
		edtSingerName.setBackgroundColor(resManager.getColor(R.color.dlg_edittext_bg));
		edtSingerName.setTextColor(resManager.getColor(R.color.dialogMsg));
		edtSingerName.setText(singerName);
		
		DialogManager.showDialog(context, context.getString(R.string.search_lyric), "DIALOG_ICON_SEARCH", view, context.getString(R.string.search), new IClickListener() {
			
			@Override
			public boolean click(Dialog dlg, View v) {
				String song = edtMusicName.getText().toString();
				String singer = edtSingerName.getText().toString();
				// Both fields are required. The text is not trimmed, so a field of spaces counts
				// as filled in.
				if (TextUtils.isEmpty(song)) {
					Toast.makeText(context, R.string.input_song_name, Toast.LENGTH_SHORT).show();
					return false;
				}
				if (TextUtils.isEmpty(singer)) {
					Toast.makeText(context, R.string.input_singer_name, Toast.LENGTH_SHORT).show();
					return false;
				}
				Toast.makeText(context, R.string.searching_lyric, Toast.LENGTH_SHORT).show();
				CmdLyricSearch cmdLyric = new CmdLyricSearch();
				cmdLyric.request.song = song;
				cmdLyric.request.singer = singer;
				NetworkManager.getInstance().connector(context, cmdLyric, new QuietHandler(context) {
					
					@Override
					protected void networkEnd(Object output) {
						if (output instanceof CmdLyricSearch) {
							CmdLyricSearch cmdLyricReturn = (CmdLyricSearch) output;
							// A non-zero resCode shows the server's resInfo, or a default failure
							// text, and stops.
							if (cmdLyricReturn.response.resCode != 0) {
								String resInfo = cmdLyricReturn.response.resInfo;
								Toast.makeText(context, TextUtils.isEmpty(resInfo) ? context.getString(R.string.search_lyric_fail) : resInfo, Toast.LENGTH_SHORT).show();
								return;
							}
							if (cmdLyricReturn.response.result == null || cmdLyricReturn.response.result.isEmpty()) {
								// An empty result is reported only when no lyric is loaded yet, so
								// an existing lyric stays without a warning.
								if (!ImusicApplication.getInstence().isLyricExist()) {
									Toast.makeText(context, R.string.find_no_relative_lyric, Toast.LENGTH_SHORT).show();
								}
								return;
							}
							// Several matches go to selectLyric for the user to choose; exactly
							// one is applied directly.
							if (cmdLyricReturn.response.result.size() > 1) {
								selectLyric(context, cmdLyricReturn.response.result);
								return;
							}
							Lyric lyric = cmdLyricReturn.response.result.get(0);
							ImusicApplication.getInstence().setLyricString(lyric.lyric);
						}
					}
					@Override
					protected void networkError(Object startCmd, String networkType, String errorMsg) {
						Toast.makeText(context, TextUtils.isEmpty(errorMsg) ? context.getString(R.string.search_lyric_fail) : errorMsg, Toast.LENGTH_SHORT).show();
					}
				});
				return true;
			}
			}, context.getString(R.string.cancel), null, null);
	}

	/**
	 * 设置我的彩铃的播放方式
	 */
	public void setCrbtPlayMode(Activity act, int playModel, final Handler handler){
		// The int parameter named playModel is the CRBT play mode sent to the server, not a
		// PlayModel.
		CmdCrSetPlaymode command = new CmdCrSetPlaymode();
		command.request.playmode = playModel;
		
		NetworkManager.getInstance().connector(act, command, new QuietHandler(act) {
			
			@Override
			protected void networkEnd(Object output) {
				if (output instanceof CmdCrSetPlaymode) {
					CmdCrSetPlaymode cmdCrSetPlaymode = (CmdCrSetPlaymode) output;
					// what 1 on resCode 0 and 0 otherwise, with the server's resInfo as obj either
					// way.
					if (cmdCrSetPlaymode.response.resCode == 0) {
						if (handler != null) {
							handler.obtainMessage(1, cmdCrSetPlaymode.response.resInfo).sendToTarget();
						}
					} else {
						if (handler != null) {
							handler.obtainMessage(0, cmdCrSetPlaymode.response.resInfo).sendToTarget();
						}
					}
				}
			}
			
			@Override
			public void onError(Object startCmd) {
				String resultMsg = null;
				if (startCmd instanceof CmdCrSetPlaymode) {
					resultMsg = ((CmdCrSetPlaymode) startCmd).response.resInfo;
				}
				if (handler != null) {
					handler.obtainMessage(0, resultMsg).sendToTarget();
				}
				super.onError(startCmd);
			}
		});
	}
	
	/**
	 * 设置默认彩铃
	 */
	public void setDefaultCRBT(final Activity act, final PlayModel playModel, final Handler handler) {
		// Only musicType 2 items can be set as default; anything else returns without a dialog.
		if (null == act || null == playModel || playModel.musicType != 2) return;
		
		String name = null;
		if (playModel.type == 33) {
			name = act.getString(R.string.music_box);
		} else {
			name = act.getString(R.string.crbt);
		}
		
		// The confirmation text names the song and singer when both are known, or only the song
		// when the singer is null. The generic text with the type label is used only when
		// musicName is null.
		String msg = String.format(act.getString(R.string.set_current_crbt), name);
		if (playModel.musicName != null) {
			if (playModel.songerName != null) {
				msg = String
						.format(act.getString(R.string.set_which_default_crbt), playModel.musicName, playModel.songerName);
			} else {
				msg = String
						.format(act.getString(R.string.set_which_default_crbt_no_singer), playModel.musicName);
			}
		}
		DialogManager.showAlertDialog(act,
				act.getString(R.string.prompt),
				msg, act.getString(R.string.sure),
				new IClickListener() {

					@Override
					public boolean click(Dialog dlg, View v) {
						NetworkManager
								.getInstance()
								.cmdCrSetDefault(act, playModel.resID,
										new QuietHandler(act) {
											@Override
											protected void networkEnd(
													Object output) {
												if (output instanceof CmdCrSetDefault) {
													CmdCrSetDefault ccsd = (CmdCrSetDefault) output;
													// When the server returns a nextHtml page, it is
													// shown in a web dialog instead, and no toast or
													// handler message follows.
													if (!TextUtils.isEmpty(ccsd.response.nextHtml)) {
														DialogManager
																.showWebDialog(
																		act,
																		act.getString(R.string.default_crbt),
																		null,
																		ccsd.response.nextHtml);
													} else {
														String resultMsg = ccsd.response.resInfo;
														if (TextUtils
																.isEmpty(resultMsg)) {
															// The server's resInfo wins; otherwise the text
															// comes from resCode.
															if (ccsd.response.resCode == 0) {
																resultMsg = act
																		.getString(R.string.set_default_crbt_succ);
															} else {
																resultMsg = act
																		.getString(R.string.set_default_crbt_fail);
															}
														}
														Toast.makeText(act,
																resultMsg,
																Toast.LENGTH_SHORT)
																.show();
														// 成功就更新信息
														if (ccsd.response.resCode == 0) {
															// Success restarts InformationService with argument
															// 1, the same follow-up delCrbt uses.
															InformationService
																	.start(act, 1);
														}
														if (handler != null) {
															handler.sendEmptyMessage(ccsd.response.resCode == 0 ? 1
																	: 0);
														}
													}
												}
											}

											@Override
											protected void networkError(
													Object startCmd,
													String networkType,
													String errorMsg) {
												// A network error shows the raw error text and posts
												// what 0.
												AppUtils.showToast(act, errorMsg);
												if (handler != null) {
													handler.sendEmptyMessage(0);
												}
											}
										});
						return true;
					}
				}, act.getString(R.string.cancel), null);
	}
	
	public void setDefaultRing(final Context context, final PlayModel playModel, final Handler handler){
		// Resolves a playable file for the item step by step and calls itself again once each step
		// has filled in downloadUrl. Null arguments return with no handler message.
		if (context == null || playModel == null) {
			return;
		}
		// The steps change downloadUrl and resID on the object returned by clone(), not on the
		// argument.
		final PlayModel model = playModel.clone();
		if(TextUtils.isEmpty(model.downloadUrl)) {
			// musicType 1 uses musicUrl as the file and recurses; if that is empty too, the
			// failure is reported at once.
			if (model.musicType == 1) {
				model.downloadUrl = model.musicUrl;
				if(TextUtils.isEmpty(model.downloadUrl)){
					Toast.makeText(context, R.string.get_vibratering_url_fail, Toast.LENGTH_SHORT).show();
					sendSetDefaultRingHandler(handler, false);
					return;
				}
				setDefaultRing(context, model, handler);
			} else if (model.musicType == 0) {
				NetworkManager.getInstance().cmdGetRing(context, model.resID,
						model.type, new QuietHandler(context) {
	
			    			@Override
			    			protected void networkEnd(Object output) {
			    				if (output instanceof CmdGetRing) {
			    					CmdGetRing cmdGetRing = (CmdGetRing) output;
			    					List<RingInfo> rings = cmdGetRing.response.rings;
			    					if (rings != null && rings.size() > 0) {
			    						// Only the first ring is used: its URL and ring id replace
			    						// the model's, then the method recurses.
			    						RingInfo ringInfo = rings.get(0);
			    						model.downloadUrl = ringInfo.ringUrl;
			    						model.resID = ringInfo.ringId;
			    						if (TextUtils.isEmpty(model.downloadUrl)) {
			    							Toast.makeText(context,
			    									R.string.get_vibratering_url_fail,
		    										Toast.LENGTH_SHORT).show();
			    							sendSetDefaultRingHandler(handler, false);
			    						} else {
			    							setDefaultRing(context, model, handler);
			    						}
			    					} else {
			    						Toast.makeText(context,
			    								R.string.current_song_support_no_vibratering,
		    									Toast.LENGTH_SHORT).show();
			    						sendSetDefaultRingHandler(handler, false);
			    						return;
			    					}
			    				}
			    			}
	
			    			@Override
			    			public void onError(Object startCmd) {
			    				// A network error shows a retry toast only; no handler message is
			    				// posted.
			    				AppUtils.showToast(context, context.getString(R.string.network_exception_retry));
			    			}
			    		});
			}
		}else if(URLUtil.isNetworkUrl(model.downloadUrl)){
			// Local file path for a downloaded ring: every "sdcard" in the ring_path string is
			// replaced by the external storage path, then name_singer.mp3 is appended. For
			// example, "/sdcard/ring", storage "/storage/emulated/0", song "Song" and singer "A/B"
			// give "/storage/emulated/0/ring/Song_A_B.mp3".
			String ringPath = ResManager.getInstance(context).getString(R.string.ring_path).replaceAll("sdcard", Environment.getExternalStorageDirectory().getPath()) + "/" + toFileNamePart(model.musicName) + "_" + toFileNamePart(model.songerName) + ".mp3";
			// If the file is already on disk, the URL is swapped for the local path and the method
			// recurses, skipping the download.
			if (FileUtil.fileAvaliable(ringPath)) {
				model.downloadUrl = ringPath;
				setDefaultRing(context, model, handler);
			} else {
				DialogManager.showDownloadDlg(context, model.musicName, model.downloadUrl, ringPath, true, new Handler(context.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						// Runs for any message from the download dialog, without checking what. It
						// notifies the server with resType 2, records the ring, then sets it.
						CmdResDownLoadNotify cmdResDownLoadNotify = new CmdResDownLoadNotify();
						cmdResDownLoadNotify.request.resId = model.resID;
						cmdResDownLoadNotify.request.resType = 2;
						NetworkManager.getInstance().connector(context, cmdResDownLoadNotify, null);
						Toast.makeText(context, R.string.setting_vibratering, Toast.LENGTH_SHORT).show();
						saveRingInfo(context, model, ringPath);
						// The file path comes from the resolved copy, while RingUtil receives the
						// caller's original playModel.
						boolean setDefaultRing = RingUtil.setDefaultRing(context, ringPath, playModel);
						if (setDefaultRing) { 
							Toast.makeText(context, R.string.setting_vibratering_succ, Toast.LENGTH_SHORT).show();
							sendSetDefaultRingHandler(handler, true);
						} else {
							Toast.makeText(context, R.string.setting_vibratering_fail, Toast.LENGTH_SHORT).show();
							sendSetDefaultRingHandler(handler, false);
						}
					}
				});
			}
		}else if (FileUtil.fileExists(model.downloadUrl)) {
			// An existing local file is recorded through saveRingInfo before being set as default.
			Toast.makeText(context, R.string.setting_vibratering, Toast.LENGTH_SHORT).show();
			saveRingInfo(context, model, model.downloadUrl);
			boolean setDefaultRing = RingUtil.setDefaultRing(context, model.downloadUrl, playModel);
			if (setDefaultRing) {
				Toast.makeText(context, R.string.setting_vibratering_succ, Toast.LENGTH_SHORT).show();
				sendSetDefaultRingHandler(handler, true);
			} else {
				Toast.makeText(context, R.string.setting_vibratering_fail, Toast.LENGTH_SHORT).show();
				sendSetDefaultRingHandler(handler, false);
			} 
		} else {
			// A downloadUrl that is neither a network URL nor an existing file ends here, reported
			// as a missing ring file.
			Toast.makeText(context, R.string.vibratering_file_not_exist, Toast.LENGTH_SHORT).show();
			sendSetDefaultRingHandler(handler, false);
		}
	}
}
