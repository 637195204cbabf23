/*
 * Shows the skin catalogue stored in the local database as a list, where each row lets the user
 * download, apply or cancel a skin. A tap is routed by the button's current label, so the label
 * text acts as the row state. Downloads report progress into the button background's drawable
 * level. One shared cancel flag is read by the download callbacks. A content observer reloads the
 * list whenever the skin table changes, and preview bitmaps are cached in a static map keyed by
 * preview URL.
 */
package com.zenteza.crbtcool.ui.skin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.DownloadFileUtil;
import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.imusic.util.EventHelper;
import com.telmerex.model.SkinInfo;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.imusic.CmdSetupSkinNotify;
import com.telmerex.util.AppUtils;
import com.telmerex.util.HttpDownloader;
import com.telmerex.util.NetworkDrawable;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.service.InformationService;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkinUI extends BaseFragment implements EmptyActivity.IShowInEmptyActivity
{
	/**
	 * Rows from the DAO ordered by id ascending, re-queried on every initListView call.
	 */
	private List<SkinInfo> skinList;
	private MyAdapter mAdapter;
	private String downloadSkinFlag;
	private View contentView;
	/**
	 * 记录当前皮肤是否被中断了下载
	 */
	private boolean isCancelDownSkin = false;

	/**
	 * Static, so the cache is shared by all instances and outlives any one fragment; entries are
	 * only ever added here.
	 */
	private static final Map<String, Bitmap> skinPreviewMap = new HashMap<String, Bitmap>();
	
	/**
	 * Starts a new EmptyActivity only if the context is not already an EmptyActivity hosting this
	 * class, which avoids stacking the same screen twice; the class name and title travel as
	 * extras.
	 */
	public static void show(Context con)
	{
		if(!(con instanceof EmptyActivity)||!SkinUI.class.getName().equals(((EmptyActivity)con).getContentClassName())){
			Intent in = new Intent(con, EmptyActivity.class);
			in.putExtra("className", SkinUI.class.getName());
			in.putExtra("title", con.getString(R.string.change_theme));
			con.startActivity(in);
		}
	}

	/**
	 * 取消皮肤下载
	 */
	private void cancelDownSkin() {
		// One flag serves every row, so cancelling stops whichever download is running; it takes
		// effect at the next progress report or at completion.
		isCancelDownSkin = true;
	}
	
	/**
	 * 下载皮肤
	 * 
	 * @param drawable
	 * @param skin
	 */
	private void downloadSkin(final Drawable drawable, final SkinInfo skin) {
		if (PhoneUtil.isHaveSDCard()) {
			// The path is built from a resource string plus the skin id, e.g. skin 7 gives
			// ".../7.zip".
			String tmpPath = ResManager.getInstance(getSherlockActivity()).getString(R.string.skin_download_path) + "/" + skin.skinId + ".zip";
			// Replaces every occurrence of "sdcard" in the path with the real external storage
			// root.
			tmpPath = tmpPath.replace("sdcard", Environment.getExternalStorageDirectory().getPath());
			File f = new File(tmpPath);
			// Removes an old or partial file so the download starts from an empty file.
			if (f.exists())
				f.delete();
			// Must be reset before starting, or a cancel left over from an earlier download would
			// abort this one at its first progress callback.
			isCancelDownSkin = false;
			HttpDownloader.asyncDownLoadFile(skin.fileUrl, tmpPath , new HttpDownloader.DownFileListener(getSherlockActivity()) {
				@Override
				protected void onError(final String url, final String path) {
					runOnUIThread(new Runnable() {
						@Override
						public void run() {
							// A failure notifies the server with type 0, while completion sends
							// type 1.
							CmdSetupSkinNotify cmd = new CmdSetupSkinNotify();
							cmd.request.id = skin.skinId;
							cmd.request.type = 0;
							NetworkManager.getInstance().connector(getSherlockActivity(), cmd, null);
							Toast.makeText(getSherlockActivity(), R.string.download_theme_fail, Toast.LENGTH_SHORT).show();
							// Reloading the list rebinds the rows, so the button no longer reads
							// Cancel.
							initListView(getView());
						}
					});
				}

				@Override
				protected void onFinished(final String url, final String path) {
					// A cancelled download is never installed, even if all bytes arrived.
					if (isCancelDownSkin) {
						Log.d("//", "//// downloadSkin is canceled");
					} else {
						CmdSetupSkinNotify cmd = new CmdSetupSkinNotify();
						cmd.request.id = skin.skinId;
						cmd.request.type = 1;
						NetworkManager.getInstance().connector(getSherlockActivity(), cmd, null);
						CmdSetupSkinNotify cmd2 = new CmdSetupSkinNotify();
						cmd2.request.id = skin.skinId;
						cmd2.request.type = 1;
						NetworkManager.getInstance().connector(getSherlockActivity(), cmd2, null);
						
						SkinManager.getInstance().installTheme(getSherlockActivity(), path, skin.skinId);
					}
				}

				@Override
				protected boolean onProgress(final String url, final long total, final long current) {
					runOnUIThread(new Runnable() {
						@Override
						public void run() {
							if (isCancelDownSkin) {
								drawable.setLevel(0);
							} else {
								// The level runs from 0 to 10000; the float cast avoids integer
								// division. For example, 2,500 of 10,000 bytes gives 2500, and an
								// unknown total of 0 gives level 0.
								drawable.setLevel(total > 0 ? Math.round(((float) current / total) * 10000) : 0);
							}
						}
					});
					// This is the only point where a cancel can stop a running download.
					return isCancelDownSkin;// 返回true将中断下载
				}
			});
		} else {
			Toast.makeText(getSherlockActivity(), R.string.no_usable_sdcard, Toast.LENGTH_SHORT).show();
			// Hides the progress dialog in case the use path opened it.
			dialogHandler.obtainMessage(1).sendToTarget();
			initListView(getView());
		}
	}

	/**
	 * Message 0 shows and message 1 hides a non-cancelable dialog. The dialog is created on first
	 * show and cleared on dismiss, so a hide with nothing shown does nothing.
	 */
	private Handler dialogHandler = new Handler() {
		private ProgressDialog dialog;

		public void handleMessage(Message msg) {
			if (msg.what == 0) {// 显示
				if (dialog == null) {
					dialog = new ProgressDialog(getSherlockActivity());
				}
				dialog.setMessage(getStrings(R.string.changing_theme));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			} else if (msg.what == 1) {// 隐藏
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		}
	};

	private void initListView(View contentView) {
		skinList = new DefaultDAO(getSherlockActivity()).queryToModel(SkinInfo.class, true, null, null, "id asc");
		// The first call creates the adapter and styles the ListView; later calls only swap in the
		// new rows. The local ListView named skinList hides the field of that name.
		if (mAdapter == null) {
			mAdapter = new MyAdapter(skinList);
			ListView skinList = (ListView) contentView.findViewById(R.id.lvSkin);
			SkinManager.getInstance().setStyle(skinList, "LIST_VIEW");
			skinList.setAdapter(mAdapter);
		} else {
			mAdapter.setData(skinList);
		}
	}

	/**
	 * Does nothing for an empty path. run() executes the body on the calling thread, so the unzip
	 * and the list reload finish before this method returns.
	 */
	private void installAndUseSkin(final Context con, final String _zipPath, final String skinId) {
		if (TextUtils.isEmpty(_zipPath))
			return;
		final String zipPath = _zipPath;
		Thread thd = new Thread() {
			public void run() {
				FileUtil.unZip(zipPath, SkinManager.getInstance().getSkinPath(con, skinId));
				initListView(getView());
			}
		};
		thd.run();
	}

	/**
	 * 显示皮肤预览
	 * 
	 * @param imgPreview
	 * @param skin
	 */
	private void showSkinPreview(final ImageView imgPreview, final SkinInfo skin) {
		// A cache hit needs no network; a miss fetches asynchronously and caches the bitmap only
		// when the reply's what is 0, leaving the image unchanged otherwise.
		if (skinPreviewMap.containsKey(skin.previewPic)) {
			imgPreview.setImageBitmap(skinPreviewMap.get(skin.previewPic));
		} else {
			NetworkDrawable.getNetworkDrawable(getSherlockActivity(), skin.previewPic, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						BitmapDrawable d = (BitmapDrawable) msg.obj;
						skinPreviewMap.put(skin.previewPic, d.getBitmap());
						imgPreview.setImageDrawable(d);
					}
				}
			});
		}
	}

	private class MyAdapter extends BaseAdapter {
		private List<SkinInfo> data;

		private MyAdapter(List<SkinInfo> data) {
			this.data = data;
		}

		/**
		 * Skin 0 is the built-in default and always counts as present; any other skin needs its
		 * unpacked directory to exist.
		 */
		private boolean isSkinExists(final int skinId) {
			File file = new File(SkinManager.getInstance().getSkinPath(getActivity(), String.valueOf(skinId)));
			return skinId == 0 || (file.exists() && file.isDirectory());
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids follow list order rather than skin ids.
			return position;
		}

		private Handler finishSelfHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				getSherlockActivity().finish();
			};
		};
		
		/**
		 * Handles the same label-driven dispatch as the row click listener, but reads the button
		 * from obj and the row position from arg1.
		 */
		private Handler clickListenerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final Button btnSkin = (Button) msg.obj;
				final SkinInfo skin = (SkinInfo) getItem(msg.arg1);
				if (getStrings(R.string.download).equals(btnSkin.getText())) {
					downloadSkin(btnSkin.getBackground(), skin);
					btnSkin.setText(R.string.cancel);
					btnSkin.getBackground().setLevel(0);
				} else if (getStrings(R.string.use).equals(btnSkin.getText())) {
					if ("0".equals(String.valueOf(skin.skinId))) {
						SkinManager.getInstance().applyTheme(getActivity(), "0");
						notifyDataSetInvalidated();
					} else {
						btnSkin.setSelected(true);
						if (isSkinExists(skin.skinId )) {
							SkinManager.getInstance().applyTheme(getActivity(), String.valueOf(skin.skinId));
							notifyDataSetInvalidated();
						} else {
							downloadSkin(btnSkin.getBackground(), skin);
						}
						btnSkin.setText(R.string.cancel);
						btnSkin.getBackground().setLevel(0);
					}
				} else {
					cancelDownSkin();
					btnSkin.setText(isSkinExists(skin.skinId ) ? getStrings(R.string.use) : getStrings(R.string.download));
					btnSkin.getBackground().setLevel(0);
				}
			}
		};
		/**
		 * Reads the button from obj and the row from arg1. An installed skin is applied, after
		 * which the dialog is hidden and the activity finished. A missing skin hides the dialog,
		 * starts a download and keeps the screen open with the label set to Cancel.
		 */
		private Handler UIHandler =new Handler(){
			public void handleMessage(Message msg) {
				final Button btnSkin = (Button) msg.obj;
				final SkinInfo skin = (SkinInfo) getItem(msg.arg1);
				if("0".equals(String.valueOf(skin.skinId ))){
					SkinManager.getInstance().applyTheme(getSherlockActivity(), "0");
					notifyDataSetInvalidated();
					dialogHandler.obtainMessage(1).sendToTarget();
					getSherlockActivity().finish();
				}else{
					btnSkin.setSelected(true);
					if (isSkinExists(skin.skinId )) {
						SkinManager.getInstance().applyTheme(getSherlockActivity(), String.valueOf(skin.skinId));
						notifyDataSetInvalidated();
						dialogHandler.obtainMessage(1).sendToTarget();
						getSherlockActivity().finish();
					} else {
						dialogHandler.obtainMessage(1).sendToTarget();
						downloadSkin(btnSkin.getBackground(), skin);
					}
					btnSkin.setText(R.string.cancel);
					btnSkin.getBackground().setLevel(0);
				}
			}
		};
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Child views are cached as tags keyed by their ids, so recycled rows skip
			// findViewById. Inflating through SkinManager styles the row with the current skin.
			if (convertView == null) {
				SherlockFragmentActivity con = getSherlockActivity();
				convertView = SkinManager.getInstance().layoutInflate(con, R.layout.skin_list_item);
				
				convertView.setTag(R.id.imgPreview, convertView.findViewById(R.id.imgPreview));
				convertView.setTag(R.id.txtSkinName, (TextView) convertView.findViewById(R.id.txtSkinName));
				convertView.setTag(R.id.txtSkinSize, (TextView) convertView.findViewById(R.id.txtSkinSize));
				convertView.setTag(R.id.btnSkin, (Button) convertView.findViewById(R.id.btnSkin));
				SkinManager.getInstance().setStyle(convertView.findViewById(R.id.separator), "LIST_ITEM_SEPARATOR");
			}

			final SkinInfo skin = (SkinInfo) getItem(position);

			ResManager resManager = ResManager.getInstance(getSherlockActivity());
			ImageView previewImage = (ImageView) convertView.getTag(R.id.imgPreview);
			TextView skinName = (TextView) convertView.getTag(R.id.txtSkinName);
			skinName.setTextColor(resManager.getColor(R.color.default_textcolor));

			TextView skinSize = (TextView) convertView.getTag(R.id.txtSkinSize);
			skinSize.setTextColor(resManager.getColor(R.color.default_textcolor));

			// The default skin uses a bundled image, so no network fetch is made.
			if ("0".equals(String.valueOf(skin.skinId))) {
				previewImage.setImageResource(R.drawable.skin_default);
			} else {
				showSkinPreview(previewImage, skin);
			}
			skinName.setText(skin.name);
			skinSize.setText((skin.fileSize / 1024) + "kb");
			final Button btnSkin = (Button) convertView.getTag(R.id.btnSkin);
			btnSkin.setTextColor(resManager.getColor(R.color.skin_btn_default_color));

			// Falls back to the bundled resource when the current skin supplies no drawable.
			Drawable btBg = resManager.getDrawable(R.drawable.skin_btn_bg);
			if (btBg == null) {
				btnSkin.setBackgroundResource(R.drawable.skin_btn_bg);
			} else
				btnSkin.setBackgroundDrawable(btBg);

			// There are three states: the current skin gets a disabled "using" button, an
			// installed skin gets "use", and any other skin gets "download". The level is reset in
			// each branch because recycled rows may carry another row's progress.
			if (SkinManager.getInstance().getDefaultSkinId(getActivity()).equals(String.valueOf(skin.skinId))) {
				btnSkin.getBackground().setLevel(0);
				btnSkin.setEnabled(false);
				btnSkin.setText(R.string.using);
				btnSkin.setTextColor(resManager.getColor(R.color.skin_btn_using_color));
			} else if (isSkinExists(skin.skinId)) {
				btnSkin.getBackground().setLevel(0);
				btnSkin.setEnabled(true);
				btnSkin.setText(R.string.use);
			} else {
				btnSkin.getBackground().setLevel(0);
				btnSkin.setEnabled(true);
				btnSkin.setText(R.string.download);
			}

			// The listener is rebuilt on each bind, so it captures this row's position and skin.
			btnSkin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if(EventHelper.isRubbish(v.getContext(),v.toString())){
						Log.i("SkinUi","the onClick event on set skin button is rubbish, it's canceled");
						return;
					}
					final Drawable btBg = btnSkin.getBackground();
					if (getStrings(R.string.download).equals(btnSkin.getText())) {
						downloadSkin(btBg, skin);
						btnSkin.setText(R.string.cancel);
						btnSkin.getBackground().setLevel(0);
					} else if (getStrings(R.string.use).equals(btnSkin.getText())) {
						// Shows the dialog first and then posts the apply to the main thread after
						// 100 ms, so the dialog can be drawn before the theme work runs.
						// removeMessages(0) drops an apply still pending from a quick earlier tap.
						dialogHandler.obtainMessage(0).sendToTarget();
						Thread thd = new Thread() {						
							public void run() {
								UIHandler.removeMessages(0);
								 Message msg = UIHandler.obtainMessage(0,position,0,v);
								UIHandler.sendMessageDelayed(msg,100);
							}
						};
						thd.start();
					} else {
						// After a cancel, the label reverts to use or download depending on
						// whether the skin is unpacked.
						cancelDownSkin();
						btnSkin.setText(isSkinExists(skin.skinId) ? getStrings(R.string.use) 
								: getStrings(R.string.download));
						btBg.setLevel(0);
					}
				}
			});
			return convertView;
		}

		/**
		 * Invalidating rather than just notifying makes the ListView rebuild every visible row.
		 */
		public void setData(List<SkinInfo> data) {
			this.data = data;
			notifyDataSetInvalidated();
		}
	}

	/**
	 * With a null handler, onChange can arrive off the main thread, hence the hop to the UI thread
	 * before touching views.
	 */
	private final ContentObserver observer = new ContentObserver(null) {
		public void onChange(boolean selfChange) {// 底层数据有变化
			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Uses the saved contentView field rather than getView().
					initListView(contentView);
				}
			});
		};
	};

	/**
	 * Inflates the layout, fills the list and starts InformationService with 5. It then watches
	 * the SkinInfo table URI, descendants included; onDestroyView removes the observer.
	 */
	@Override
	public View createView() {
		final SherlockFragmentActivity con = getSherlockActivity();
		contentView = SkinManager.getInstance().layoutInflate(con, R.layout.skin);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(lp);

		initListView(contentView);
		InformationService.start(con, 5);
		
		con.getContentResolver()
		.registerContentObserver(DefaultDAO.getContentPresolverUri(con, SkinInfo.class), true, observer);

		return contentView;
	}

	@Override
	public Fragment getFragment() {
		return new SkinUI();
	}

	/**
	 * Stops any running download and unregisters the observer, so no reload targets a destroyed
	 * view. A pending download id is also cancelled and cleared.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		cancelDownSkin();
		if (!TextUtils.isEmpty(downloadSkinFlag)) {
			DownloadFileUtil.cancelDownload(downloadSkinFlag);
			downloadSkinFlag = null;
		}
		getSherlockActivity().getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	protected void setSkin() {
		AppUtils.initActionBar(getSherlockActivity().getSupportActionBar());
		if(mAdapter != null){
			mAdapter.notifyDataSetInvalidated();
		}
		
		ListView skinList = (ListView) contentView.findViewById(R.id.lvSkin);
		contentView.setBackgroundDrawable(AppUtils.getSkinDrawable(getSherlockActivity(), "MAIN_BG"));
		SkinManager.getInstance().setStyle(skinList, "LIST_VIEW");
	}
}
