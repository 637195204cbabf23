/*
 * Base fragment for a playlist edit screen: it inflates the layout, sets up the title, list,
 * select-all control and buttons, and leaves the data, the adapter and button behavior to
 * subclasses. createView runs the setup steps, then registers a play-model listener and a
 * player-status handler that onDestroyView removes again. The adapter's selection listener keeps
 * the select-all box and the add/delete button counts in step with the selection. Select-all
 * clicks and outside refreshes record the first visible row before rebuilding the list and then
 * restore it, so the scroll position holds.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer.playlist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.model.PlayModel;
import com.telmerex.music.service.MusicPlayerServiceManager;
import com.telmerex.util.AppUtils;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.Arrays;
import java.util.List;

/**
 * 播放列表编辑页面抽象类
 */
public abstract class AbsPlaylistEdit<T> extends BaseFragment {
	private View contentView;
	private CheckBox chkSelecAll;
	private ListView playlist;
	private Button btnPlaylistEditDel;
	private Button btnPlaylistEditAdd;
	private Button btnPlaylistEditCancel;
	private TextView txtEditTitle;
	/**
	 * Stays null when getModelList returns no items, which is why every handler checks it.
	 */
	private AbsPlaylistAdapter<T> adapter;

	//***************初始化具体项目***************
	/**
	 * 初始化标题
	 */
	private void initTitle(View v) {
		txtEditTitle = (TextView) v.findViewById(R.id.txtEditTitle);
		String title = getTitle();
		if (!TextUtils.isEmpty(title)) {
			txtEditTitle.setText(title);
		}
	}
	/**
	 * 初始化播放列表
	 */
	private void initPlaylist(View v) {
		if (playlist == null) {
			playlist = (ListView) v.findViewById(R.id.playlist);
		}
		final View view = v;
		// Captured once; the select-all comparison below uses this list's size.
		final List<T> list = getModelList();
		if (list != null && list.size() > 0) {
			// An adapter is created only when there is data; otherwise only the hint text is
			// shown.
			adapter = createAdapter();// 由子类创建适配器
			playlist.setAdapter(adapter);
			playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// toggleSelect both notifies and invalidates, so a tap anywhere on a row flips
					// its check box.
					adapter.toggleSelect(position);
				}
			});
			adapter.setSelectChangeListener(new AbsPlaylistAdapter.ISelectChangeListener() {
				@Override
				public void selectChange(int selectRecordCount) {
					CheckBox chkSelectAll = (CheckBox) view
							.findViewById(R.id.chkSelectAll);
					// The box is checked only when every row is selected; 5 of 5 checks it, 4 of 5
					// clears it.
					chkSelectAll.setChecked(selectRecordCount == list.size());
					// 底下 的按钮文字也要随着改变
					setBtnText(selectRecordCount);
				}
			});
			playlist.setVisibility(View.VISIBLE);
			view.findViewById(R.id.hintText).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.hintText).setVisibility(View.VISIBLE);
			view.findViewById(R.id.playlist).setVisibility(View.GONE);
		}
	}
	/**
	 * 全选/取消全选
	 */
	private void initSelectAll(final View v) {
		if (chkSelecAll == null) {
			chkSelecAll = (CheckBox) v.findViewById(R.id.chkSelectAll);
		}
		// 就是点击全选上面那片区域也会切换全选的状态
		v.findViewById(R.id.chkSelectAllArea).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the surrounding area does not toggle the box, so it is flipped here by
				// hand.
				if (chkSelecAll.isChecked()) {
					chkSelecAll.setChecked(false);
				} else {
					chkSelecAll.setChecked(true);
				}
				if (adapter != null) {
					// The first visible row is recorded before the rebuild and restored
					// afterwards, so the list stays where the user was.
					int index = playlist.getFirstVisiblePosition();
					adapter.setSelectAll(chkSelecAll.isChecked());
					adapter.notifyDataSetInvalidated();// 通知内容区域变化
					playlist.setSelection(index);// 定位在原来的index开始显示
				}
			}
		});
		// 这是CheckBox的功能,点击就切换选择状态,这里主要是为了刷新原来显示
		chkSelecAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Android has already toggled the box when onClick runs, so isChecked() is the new
				// state.
				if (adapter != null) {
					int index = playlist.getFirstVisiblePosition();
					adapter.setSelectAll(chkSelecAll.isChecked());
					adapter.notifyDataSetInvalidated();
					playlist.setSelection(index);
				}
			}

		});

	}
	/**
	 * 按钮初始化:删除,添加,取消,清空
	 */
	private void initBtn(View v) {
		// 是否显示图标
		v.findViewById(R.id.imgIcon).setVisibility(
				isShowImageIcon() ? View.VISIBLE : View.GONE);

		btnPlaylistEditDel = (Button) v.findViewById(R.id.btnPlaylistEditDel);
		initButton(btnPlaylistEditDel);

		btnPlaylistEditAdd = (Button) v.findViewById(R.id.btnPlaylistEditAdd);
		initButton(btnPlaylistEditAdd);

		btnPlaylistEditCancel = (Button) v
				.findViewById(R.id.btnPlaylistEditCancel);
		initButton(btnPlaylistEditCancel);

		// The clear button is set up by the subclass like the others but is kept only as a local.
		Button btnPlaylistEditClear = (Button) v.findViewById(R.id.btnPlaylistEditClear);
		initButton(btnPlaylistEditClear);

		// 初始按钮文字显示
		setBtnText(0);
	}


	//***************Message与ModelChange***************
	//播放器状态变化处理器
	private final Handler playerStatusChangeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message content is not read; any player status message triggers a refresh.
			if (adapter != null) {
				// 当前第一个可显示列表项目的索引
				int index = playlist.getFirstVisiblePosition();
				// 刷新播放状态
				adapter.refreshPlayState();
				// 定位到index
				playlist.setSelection(index);
			}
		}
	};
	private final ImusicApplication.PlayModelChangeListener playModelChangeListener = new ImusicApplication.PlayModelChangeListener() {
		@Override
		public void playModelChange(PlayModel model) {
			// Both are null when the screen has no data, and then the change is ignored.
			if (playlist != null && adapter != null) {
				// 当前第一个可显示列表项目的索引
				int index = playlist.getFirstVisiblePosition();
				adapter.notifyDataSetInvalidated();
				// 定位index
				playlist.setSelection(index);
			}
		}
	};

	//******************重载***************************
	//创建视图
	@Override
	public View createView() {
		contentView = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.playlist_edit);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		contentView.setLayoutParams(layoutParams);
		initTitle(contentView);
		initPlaylist(contentView);
		initSelectAll(contentView);
		initBtn(contentView);
		// Each registration here is undone in onDestroyView; without that, listeners would pile up
		// with every created view.
		ImusicApplication.getInstence().playModelChangeListenerList
				.add(playModelChangeListener);
		// 注册播放状态改变message监听
		MusicPlayerServiceManager
				.registerPlayerStatusChangeHandler(playerStatusChangeHandler);
		return contentView;
	}
	/**
	 * Activity创建后隐藏Actionbar
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The edit screen shows its own title bar, so the action bar is hidden.
		getSherlockActivity().getSupportActionBar().hide();
	}
	/**
	 * 销毁视图 且 注销事件
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ImusicApplication.getInstence().playModelChangeListenerList
				.remove(playModelChangeListener);
		MusicPlayerServiceManager
				.unregisterPlayerStatusChangeHandler(playerStatusChangeHandler);
	}
	/**
	 * 设置样式
	 */
	@Override
	protected void setSkin() {
		// 设置Checkbox的Drawable
		chkSelecAll.setButtonDrawable(AppUtils.getSkinDrawable(
				getSherlockActivity(), "CHECK_BOX_BG"));

		// Styles header, title, footer, buttons and list from the current skin; setSkin uses
		// chkSelecAll and contentView, so it needs createView to have run first.
		SkinManager skinManager = SkinManager.getInstance();
		skinManager.setStyle(contentView.findViewById(R.id.llPlaylistTitle),
				"EDIT_HEADER");
		skinManager.setStyle(txtEditTitle, "EDIT_TITLE");
		skinManager.setStyle((TextView) contentView
				.findViewById(R.id.txtSelectAll), "EDIT_TITLE");
		skinManager.setStyle(contentView.findViewById(R.id.llButtonBar),
				"EDIT_FOOTER");
		// 设置底部三个按钮的形状--背景
		List<Button> list = Arrays.asList(new Button[] {btnPlaylistEditAdd, btnPlaylistEditCancel, btnPlaylistEditDel });
		// Add, cancel and delete receive the standalone button style.
		for (Button btn : list) {
			skinManager.setStyle(btn, "BUTTON_STANDALONG");
		}

		skinManager.setStyle(playlist, "MAIN_BG");
		skinManager.setStyle(contentView.findViewById(R.id.hintText),
				"MAIN_BG");
		SkinManager.getInstance().setStyle(playlist, "LIST_VIEW");

		// 刷新列表
		if (adapter != null) {
			// Rows are rebuilt so that getView applies the new skin to each one.
			adapter.notifyDataSetInvalidated();
		}
	}

	//直接设置按钮的文字
	private void setBtnText(int count) {
		// The label strings are format patterns that take the selected count; a count of 3 goes
		// into both the add and the delete labels.
		if (btnPlaylistEditAdd != null) {
			String addText = ImusicApplication.getInstence().getString(
					R.string.playlist_edit_btn_add);
			btnPlaylistEditAdd.setText(String.format(addText, count));
		}
		if (btnPlaylistEditDel != null) {
			String delText = ImusicApplication.getInstence().getString(
					R.string.playlist_edit_btn_del);
			btnPlaylistEditDel.setText(String.format(delText, count));
		}
	}

	// ***************抽象方法***************
	/**
	 * 标题由子类从自己的列表中提取并设置返回
	 */
	protected abstract String getTitle();
	/**
	 * 按钮相关由子类自己定义
	 */
	protected abstract void initButton(View v);
	/**
	 * Adapter的创建依附于子类
	 */
	protected abstract AbsPlaylistAdapter<T> createAdapter();
	/**
	 * 获取模型列表(data model list)接口,数据模型在子类中
	 */
	protected abstract List<T> getModelList();
	/**
	 * 是否显示图标,子类可重写
	 */
	protected boolean isShowImageIcon() {
		// By default the header icon is hidden; subclasses return true to show it.
		return false;
	}
}
