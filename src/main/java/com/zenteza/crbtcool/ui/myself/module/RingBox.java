/*
 * Shows one ring box on screen. It reads a parcelled CRBTInfo from the fragment arguments and
 * inflates the skinned ringbox layout. It then fills the square cover picture, name, description
 * and price, wires the play, set-default and delete buttons, and lists the box's ColorRing items.
 * createView runs the init steps in a fixed order against the shared currentView, crbtInfo and
 * resManager fields. setSkin styles views those steps stored (txtTitle among them), so it needs
 * createView to have run. Playing from the button or from a row turns the ring list into
 * PlayModels for SubPlayer.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.model.CRBTInfo;
import com.telmerex.model.PlayModel;
import com.telmerex.net.imusic.element.ColorRing;
import com.telmerex.util.AppUtils;
import com.telmerex.util.NetworkDrawable;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistAdapter;
import com.zenteza.crbtcool.ui.player.subPlayer.SubPlayer;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 铃声盒的展示
 *
 */
public class RingBox extends BaseFragment {

	private ResManager resManager;
	/**
	 * Ring box being shown, taken from the "crbtInfo" argument in createView; initActionBar and
	 * initShowCRBTInfo check it for null while initPicture, initButton and initListView read it
	 * directly.
	 */
	private CRBTInfo crbtInfo;
	private ImageView imgPic;
	private TextView txtName,txtRingDesc,txtPrice,txtRingBoxHint,txtRingBoxHintHead,txtTitle;
	private Button btnPlayRing,btnSetDefault,btnDelete;
	private ListView lvCrbt;
	/**
	 * Built once on the first initListView call; later calls only hand it the current ring list.
	 */
	private MyAdapter mAdapter;
	/**
	 * Root of the inflated ringbox layout; every view lookup in this class goes through it.
	 */
	private View currentView;

	/**
	 * Called from setSkin; enabling the options menu is what lets onOptionsItemSelected receive
	 * the home item.
	 */
	private void initActionBar() {
	       ActionBar actionBar = getSherlockActivity().getSupportActionBar();
	       AppUtils.initActionBar(actionBar);
	       setHasOptionsMenu(true);
			// 初始化actionBar
			if (crbtInfo !=null){
		       actionBar.setTitle(crbtInfo.name);
			}
			actionBar.show();
	}
	
	/**
	 * 初始化铃声盒按钮
	 */
	private void initButton() {
		btnPlayRing = (Button)currentView.findViewById(R.id.btnPlayRing);
		btnSetDefault = (Button)currentView.findViewById(R.id.btnSetDefault);
		btnDelete = (Button)currentView.findViewById(R.id.btnDelete);
		// A default box hides both the set-default and delete buttons together with their
		// separator views.
		if (crbtInfo.isDefault){
			currentView.findViewById(R.id.view_default).setVisibility(View.GONE);
			btnSetDefault.setVisibility(View.GONE);
			currentView.findViewById(R.id.view_delete).setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
		}

		// One listener serves all three buttons; the PlayModel built here uses the box's own ids
		// and musicType 2, matching the items built in playRingBox.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PlayModel playModel = new PlayModel();
				playModel.resID = crbtInfo.resID;
				playModel.type = crbtInfo.type;
				playModel.musicName = crbtInfo.name;
				playModel.songerName = crbtInfo.singger;
				playModel.musicType = 2;
				switch (v.getId()) {
				case R.id.btnPlayRing:
					// Null makes playRingBox mark the first ring as the one to start playing.
					playRingBox(null);
					break;
				case R.id.btnSetDefault:
					ServiceManager.getInstance().setDefaultCRBT(getSherlockActivity(), playModel, new Handler() {
						public void handleMessage(android.os.Message msg) {
							// A non-zero reply is treated as the box becoming default, so the same
							// controls hidden for a default box at load time are hidden now.
							if (msg.what != 0) {
								currentView.findViewById(R.id.view_default).setVisibility(View.GONE);
								btnSetDefault.setVisibility(View.GONE);
								currentView.findViewById(R.id.view_delete).setVisibility(View.GONE);
								btnDelete.setVisibility(View.GONE);
							}
						};
					});
					
					break;
				case R.id.btnDelete:
					ServiceManager.getInstance().delCrbt(getSherlockActivity(), playModel, new Handler(){
						public void handleMessage(Message msg) {
							// Any reply closes the hosting activity; msg.what is not checked.
							getSherlockActivity().finish();
						}
					});
					break;
				default:
					break;
				}
			}
		};
		
		btnPlayRing.setOnClickListener(onClickListener);
		btnSetDefault.setOnClickListener(onClickListener);
		btnDelete.setOnClickListener(onClickListener);
		
	}
	
	/**
	 * 初始化listView
	 */
	private void initListView() {
		txtTitle = (TextView)currentView.findViewById(R.id.txtTitle);
		txtTitle.setCompoundDrawablePadding(PhoneUtil.getInstance(getSherlockActivity()).dp2px(8));
		// Guarded lookups let a repeated call reuse the same ListView and adapter instead of
		// attaching a new one.
		if (lvCrbt == null){
			lvCrbt = (ListView)currentView.findViewById(R.id.lvCrbt);
		}
		if (mAdapter ==null){
			mAdapter = new MyAdapter(crbtInfo.getCrList());
			lvCrbt.setAdapter(mAdapter);
		}else{
			mAdapter.setList(crbtInfo.getCrList());
		}
		
	}

	/**
	 * 初始化显示CRBTInfo
	 */
	private void initShowCRBTInfo() {
		txtName = (TextView)currentView.findViewById(R.id.txtName);
		txtRingDesc = (TextView)currentView.findViewById(R.id.txtRingDesc);
		txtPrice = (TextView)currentView.findViewById(R.id.txtPrice);
		txtRingBoxHint = (TextView)currentView.findViewById(R.id.txtHint);
		txtRingBoxHintHead = (TextView)currentView.findViewById(R.id.txtHintHead);
		
		if (crbtInfo != null){
			txtName.setText(crbtInfo.name);
			txtRingDesc.setText(crbtInfo.desc);
			// The hot_and_price format receives visitCount first and price second, so its
			// placeholders must follow that order.
			txtPrice.setText(String.format(getStrings(R.string.hot_and_price), crbtInfo.visitCount,crbtInfo.price));
		}
		txtRingBoxHint.setText(resManager.getString(R.string.ringbox_hint));
	}
	
	/**
	 * 初始化专辑图标
	 */
	private void initPicture() {
		imgPic = (ImageView)currentView.findViewById(R.id.imgPic);
		// Before the first draw, sets the image height to its measured width to make it square,
		// then removes itself; returning false cancels that frame so the resized layout is drawn
		// instead.
		imgPic.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				ViewGroup.LayoutParams lp = imgPic.getLayoutParams();
				if (lp == null){
					lp = new LinearLayout.LayoutParams(imgPic.getWidth(), imgPic.getWidth());
				}
				lp.height = imgPic.getWidth();
				imgPic.setLayoutParams(lp);
				imgPic.getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}
		});
		//图片初始化
		imgPic.setImageDrawable(resManager.getDrawable(R.drawable.music_image_default));
		//加载网络图片
		if (!TextUtils.isEmpty(crbtInfo.pic)){
			NetworkDrawable.getNetworkDrawable(getSherlockActivity(), crbtInfo.pic, new Handler() {
				public void handleMessage(android.os.Message msg) {
					// what == 0 signals a loaded image carried in msg.obj; other values leave the
					// placeholder.
					if (msg.what==0){
						imgPic.setImageDrawable((Drawable)msg.obj);
					}
				};
			});
		}
	}

	/**
	 * 播放列表中的歌曲
	 */
	private void playRingBox(ColorRing cr){
		List<ColorRing> songList = crbtInfo.getCrList();
		if (songList == null || songList.isEmpty()){
			Toast.makeText(getSherlockActivity(), R.string.no_crbt_no_play, Toast.LENGTH_SHORT).show();
		}else{
			List<PlayModel> playModelList = new ArrayList<PlayModel>();
			for (ColorRing crbt:songList){
				PlayModel playModel = new PlayModel();
				playModel.resID = crbt.resId;
				playModel.type = crbt.resType;
				playModel.musicType = 2;
				playModel.musicName = crbt.resName;
				playModel.songerName = crbt.singer;
				playModel.price = crbtInfo.price;
				if (cr!=null){
					playModel.isPlaying = crbt.resId.equals(cr.resId);
				}else{
					if (playModelList.isEmpty()){
						playModel.isPlaying = true;
					}else{
						playModel.isPlaying = false;
					}
				}
				
				playModelList.add(playModel);
			}
			// The whole list is handed over with the box's name, resID, type and colorRingId.
			SubPlayer.playRingBox(getSherlockActivity(), playModelList, crbtInfo.name, crbtInfo.resID, crbtInfo.type,crbtInfo.colorRingId, false);	
		}
	
	}
	/**
	 * 调用此方法显示铃声盒
	 * @param activity activity
	 * @param crbtInfo 铃声盒信息
	 */
	public static void show(SherlockFragmentActivity activity,CRBTInfo crbtInfo){
		// Starts MainActivity with this class name and an argument bundle keyed "crbtInfo", the
		// same key createView reads back.
		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra("FRAGMENT_CLASS_NAME", RingBox.class.getName());
		Bundle args = new Bundle();
		args.putParcelable("crbtInfo", crbtInfo);
		intent.putExtra("FRAGMENT_ARGS", args);
		activity.startActivity(intent);
		
	}

	@Override
	protected View createView() {
		// resManager must be ready before initPicture and initShowCRBTInfo, which load drawables
		// and strings through it.
		resManager = ResManager.getInstance(getSherlockActivity());
		Bundle args = getArguments();
		if (args!=null)
			crbtInfo = args.getParcelable("crbtInfo");
		currentView = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.ringbox);
		// Order matters only in that every step relies on currentView and crbtInfo being assigned
		// just above.
		initPicture();
		initShowCRBTInfo();
		initButton();
		initListView();
		return currentView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The action bar home item closes the activity rather than going back inside it.
		if (itemId == android.R.id.home) {
			getSherlockActivity().finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void setSkin() {
		initActionBar();
		SkinManager skinManager = SkinManager.getInstance();
		skinManager.setStyle(currentView.findViewById(R.id.llHeader),"LIST_HEADER");
		skinManager.setStyle(txtName, "LIST_ITEM_TITLE_2");
		skinManager.setStyle(txtRingDesc,"LIST_ITEM_DESC_2");
		skinManager.setStyle(txtPrice,"TEXT_NOTIFICATION");
		// Two styles are applied in turn to each hint text view, the header style first and a text
		// style second.
		skinManager.setStyle(txtRingBoxHint,"LIST_HEADER");
		skinManager.setStyle(txtRingBoxHint,"TEXT_1");
		skinManager.setStyle(txtRingBoxHintHead,"LIST_HEADER");
		skinManager.setStyle(txtRingBoxHintHead,"TEXT_2");
		skinManager.setStyle(btnDelete, "BUTTON_EMBED");
		skinManager.setStyle(btnPlayRing, "BUTTON_EMBED");
		skinManager.setStyle(btnSetDefault, "BUTTON_EMBED");
		skinManager.setStyle(lvCrbt,"LIST_VIEW");
		((ImageView)currentView.findViewById(R.id.imgIcon)).setImageDrawable(resManager.getDrawable(R.drawable.ringbox));
		// txtTitle is assigned in initListView, so this line depends on createView having run.
		txtTitle.setCompoundDrawables(resManager.getDrawable(R.drawable.ringbox_info), null, null, null);
	}

		
	/**
	 * 列表适配器
	 *
	 */
	private class MyAdapter extends AbsPlaylistAdapter<ColorRing>{

		/**
		 * Adapter over the box's rings; it never shows a playing state and offers no per-row menu.
		 */
		public MyAdapter(List<ColorRing> list) {
			super(list,false);
		}

		/**
		 * Left empty and isPlaying always returns false, so rows are never highlighted as playing.
		 */
		@Override
		public void refreshPlayState() {
		}

		@Override
		protected boolean isPlaying(ColorRing item) {
			return false;
		}

		@Override
		protected void initItem(View v, int i, final ColorRing item) {
			// Row text views are read from tags on the row view keyed by their ids rather than
			// looked up again.
			TextView txtMusicName = ((TextView) v.getTag(R.id.txtMusicName));
			TextView txtSingerName = ((TextView) v.getTag(R.id.txtSingerName));
			txtMusicName.setText(item.resName);
			txtSingerName.setText(item.singer);
			// Tapping a row plays the whole box starting from that ring.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playRingBox(item);
				}
			});
			
			
		}

		/**
		 * Returning false turns off the per-row menu, so onMenuItemClick below has nothing to
		 * handle.
		 */
		@Override
		protected boolean isShowMenuItem() {
			return false;
		}

		@Override
		protected void onMenuItemClick(View v, ColorRing item) {
			
		}

	}



}
