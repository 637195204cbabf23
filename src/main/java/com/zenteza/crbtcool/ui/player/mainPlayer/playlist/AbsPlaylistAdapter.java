/*
 * Base adapter for playlist rows: it builds or reuses a skinned row view, caches the row's child
 * views in view tags, and leaves data binding, playing-state detection and menu clicks to
 * subclasses. A per-row IPlayStateChangeable, kept in the row's tags, switches marquee selection,
 * the playing icon and its animation, and the title width. In edit mode each row shows a check box
 * instead of the menu button. Selection is kept as a list of row positions, and changes report the
 * selected count to an optional listener. setList and toggleSelect invalidate the list so rows are
 * rebuilt, and subclasses supply refreshPlayState for outside refreshes.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer.playlist;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmerex.util.AppUtils;
import com.telmerex.util.DeviceUtil;
import com.telmerex.util.ViewUtil;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放列表适配器抽象类,类型T为列表中的数据模型
 */
public abstract class AbsPlaylistAdapter<T> extends BaseAdapter {
	//***************模型接口***************
	/**
	 * 选择变化监听器接口
	 */
	public interface ISelectChangeListener {
		/**
		 * The count is selectIndexList.size(), which can include positions beyond the current
		 * list.
		 */
		void selectChange(int selectRecordCount);
	}

	//***************列表数据(属性)***************/
	private List<T> list;// 列表数据
	/**
	 * Set only in the constructor; it decides between the check box and the menu button in
	 * getView.
	 */
	private boolean isEdit;// 是否为编辑模式
	/**
	 * Holds row positions, not items, in the order they were selected, so replacing the list
	 * through setList keeps the old positions selected.
	 */
	private List<Integer> selectIndexList = new ArrayList<Integer>();// 被选中的CheckBox对应项的索引
	/**
	 * May stay null, in which case selection changes are reported to no one.
	 */
	private ISelectChangeListener selectChangeListener;// 选择变化监听器
	// 视图与其对应数据项的映射
	public Map<View, Object> veiw2obj = new HashMap<View, Object>();

	//***************构造函数***************
	public AbsPlaylistAdapter(List<T> list, boolean isEdit) {
		this.list = list;
		this.isEdit = isEdit;
	}

	//***************私有方法***************
	/**
	 * 判断当前的 position 是否被选中,返回值: 不等于-1为已选择
	 */
	private int isSelect(int position) {
		// Returns the slot inside selectIndexList, not the row position; with selections [4, 1],
		// isSelect(1) returns 1 and isSelect(7) returns -1.
		return selectIndexList != null ? selectIndexList.indexOf(position)
				: -1;
	}

	/**
	 * 选择发生变化时通知选择变化监听器
	 */
	private void selectChange() {
		// While the list is null no callback is made, even though the selection itself has
		// changed.
		if (selectIndexList != null && list != null) {
			if (selectChangeListener != null) {
				selectChangeListener.selectChange(selectIndexList.size());
			}
		}
	}

	/**
	 * 取消选中指定项
	 */
	public void delSelectIndex(int selectIndex) {
		if (selectIndexList == null) {
			selectIndexList = new ArrayList<Integer>();
		}
		int position = isSelect(selectIndex);
		if (position != -1) {
			// position is an int, so this removes by slot rather than by value; with [4, 1] and
			// selectIndex 1, slot 1 is removed, leaving [4].
			selectIndexList.remove(position);
			selectChange();
		}
	}

	/**
	 * 获取列表数量,判空
	 */
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	/**
	 * 获取某一位置的数据项
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * 获取某一位置对应的Id
	 */
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list contents move.
		return position;
	}

	/**
	 * 返回列表数据
	 */
	public List<T> getList() {
		return list;
	}

	/**
	 * 返回被选中项的索引列表
	 */
	public List<Integer> getSelectIndexList() {
		// Hands out the internal list itself, so changes made through it bypass the listener.
		return selectIndexList;
	}

	/**
	 * 返回由被选中的数据项组成的列表
	 */
	public List<T> getSelectModel() {
		List<T> selectModelList = new ArrayList<T>();
		if (list != null && list.size() > 0 && selectIndexList != null
				&& selectIndexList.size() > 0) {
			for (Integer index : selectIndexList) {
				// Positions left out of range after the list shrinks are skipped; selection [0, 5]
				// over a 3-item list yields only item 0.
				if (index >= 0 && index < list.size()) {
					selectModelList.add(list.get(index));
				}
			}
		}
		return selectModelList;
	}

	//***************适配器视图***************
	/**
	 * 视图呈现主控
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view;// 播放列表对应Item
		IPlayStateChangeable stateChangeable;// 播放状态改变Item
		// A new row is inflated and its child views are cached in tags so that reused rows skip
		// findViewById.
		if (convertView == null) {
			// 将对应布局装入view
			view = SkinManager.getInstance().layoutInflate(
					ImusicApplication.getInstence(), R.layout.player_playlist_item);
			// 设置列表项样式
			SkinManager.getInstance().setStyle(view, "LIST_ITEM");
			// 获取view上各控件,储存到Tag里方便接下来使用
			view.setTag(R.id.itemContent, view.findViewById(R.id.itemContent));
			view.setTag(R.id.imgIcon, view.findViewById(R.id.imgIcon));
			view.setTag(R.id.txtIndex, view.findViewById(R.id.txtIndex));
			view.setTag(R.id.txtMusicName, view.findViewById(R.id.txtMusicName));
			view.setTag(R.id.txtSingerName, view.findViewById(R.id.txtSingerName));
			view.setTag(R.id.imgMenu, view.findViewById(R.id.imgMenu));
			view.setTag(R.id.imgPlaying, view.findViewById(R.id.imgPlaying));
			view.setTag(R.id.chkSelect, view.findViewById(R.id.chkSelect));
			view.setTag(R.id.separator, view.findViewById(R.id.separator));
			SkinManager.getInstance().setStyle(view.findViewById(R.id.separator),"LIST_ITEM_SEPARATOR");
			// 初始化播放状态控制,播放图标本身是一个帧动画
			stateChangeable = new IPlayStateChangeable() {
				// Created while the row is being inflated, so the delayed animation start runs on
				// that same thread.
				Handler handler = new Handler();// 用于延迟启动动画
				ResManager resManager = ResManager.getInstance(view.getContext());

				public void setPlayState(boolean isPlaying) {
					ImageView iPlayIcon = (ImageView) view.getTag(R.id.imgPlaying);
					// 播放状态下的图标动画
					final AnimationDrawable animation = (AnimationDrawable) iPlayIcon.getDrawable();
					TextView mname = (TextView) view.getTag(R.id.txtMusicName);
					TextView sname = (TextView) view.getTag(R.id.txtSingerName);
					TextView indexNo = (TextView) view.getTag(R.id.txtIndex);
					// 若isPlaying则让TextView可滚动否则不滚动
					if (isPlaying) {
						// Selected state is what lets these TextViews scroll their text as a
						// marquee while the row is playing.
						indexNo.setSelected(true);
						mname.setSelected(true);
						sname.setSelected(true);
					} else {
						indexNo.setSelected(false);
						mname.setSelected(false);
						sname.setSelected(false);
					}
					// 播放state
					if (isPlaying) {
						// 是否显示播放图标
						if (isShowPlayingAnimation()) {
							iPlayIcon.setVisibility(View.VISIBLE);
						} else {
							iPlayIcon.setVisibility(View.INVISIBLE);
						}
						// 是否播放动画
						if (isStartPlayingAnimation()) {// 延迟1s播放动画
							// The animation is started 1000 ms after the row is marked as playing.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									animation.start();
								}
							}, 1000);
						} else if (animation.isRunning()) {// 停止播放
							animation.stop();
						}
						TextView title = (TextView) view.getTag(R.id.txtMusicName);
						// A playing row subtracts 125 dp from the screen width for the title, 40
						// dp more than an idle row, which leaves room for the playing icon.
						title.setMaxWidth(DeviceUtil.getScreenResolution(view
								.getContext())[0]- ViewUtil.dip2px(view.getContext(), 125));
					} else {
						// 停止动画且不显示图标
						iPlayIcon.setVisibility(View.INVISIBLE);
						if (animation.isRunning())animation.stop();
						TextView title = (TextView) view.getTag(R.id.txtMusicName);
						title.setMaxWidth(DeviceUtil.getScreenResolution(view.getContext())[0]
										- ViewUtil.dip2px(view.getContext(), 85));
					}
				}
			};
			// Stored under the R.drawable.icon key so that the reuse branch can fetch the same
			// controller bound to this view.
			view.setTag(R.drawable.icon, stateChangeable);
		} else {// 复用已有视图
			view = convertView;
			// Assumes convertView was built by this method; a view without this tag would leave
			// stateChangeable null.
			stateChangeable = (IPlayStateChangeable) convertView.getTag(R.drawable.icon);
		}
		SkinManager skinManager = SkinManager.getInstance();
		final T t = (T) getItem(position);
		// 判断此项是否正在播放
		boolean bPlaying = isPlaying(t);
		// The state is set on every bind because a reused row still carries the previous row's
		// marquee, icon and width.
		stateChangeable.setPlayState(bPlaying);
		// 各子View样式以及颜色设置
		TextView txtIndex = (TextView) view.getTag(R.id.txtIndex);
		TextView txtTitle = (TextView) view.getTag(R.id.txtMusicName);
		TextView txtDesc = (TextView) view.getTag(R.id.txtSingerName);
		// Styles are applied again on each bind so that a reused row picks up the current skin.
		skinManager.setStyle(view, "LIST_ITEM");
		SkinManager.getInstance().setStyle(txtIndex, "LIST_ITEM_INDEX_1");
		SkinManager.getInstance().setStyle(txtTitle, "LIST_ITEM_TITLE_1");
		SkinManager.getInstance().setStyle(txtDesc, "LIST_ITEM_DESC_1");
		ResManager resManager = ResManager.getInstance(view.getContext());
		// 列表索引
		txtIndex.setText(new DecimalFormat("00").format(position + 1));

		if (bPlaying) {
			resManager.getColor(R.color.textcolor_playing);
		} else {
			resManager.getColor(R.color.textcolor_normal);
		}

		// 右边那个菜单按钮的配置
		ImageView imgMenu = (ImageView) view.getTag(R.id.imgMenu);
		resManager.setImageDrawable(imgMenu, "playlist_item_menu");
		imgMenu.setImageDrawable(AppUtils.getSkinDrawable(imgMenu.getContext(), "LIST_ITEM_MORE_BTN"));
		// 选项框
		final CheckBox chkSelect = (CheckBox) view.getTag(R.id.chkSelect);

		// initItem runs after the shared styling, so subclasses can overwrite any text or
		// visibility set above.
		initItem(view, position, t);// 数据在各个子类中具体实现
		final int tmpPosition = position;// 常量化

		/* 编辑模式,显示选项框,不显示右边的菜单按钮
		 * 非编辑模式,不显示选项框,按需显示右边的菜单按钮*/
		if (isEdit) {
			chkSelect.setButtonDrawable(AppUtils.getSkinDrawable(chkSelect.getContext(), "CHECK_BOX_BG"));
			chkSelect.setVisibility(View.VISIBLE);
			// A reused check box keeps its old state, so it is reset from selectIndexList on every
			// bind.
			chkSelect.setChecked(isSelect(position) != -1);
			// A click listener is used rather than a checked-change listener, so the setChecked
			// call above does not feed back into the selection.
			chkSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (chkSelect.isChecked()) {
						// Neither call invalidates the list, because the clicked box already shows
						// its new state.
						setSelectIndex(tmpPosition);
					} else {
						delSelectIndex(tmpPosition);
					}
				}
			});
			imgMenu.setVisibility(View.GONE);
		} else {
			chkSelect.setVisibility(View.GONE);
			if (isShowMenuItem()) {
				imgMenu.setVisibility(View.VISIBLE);
				imgMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// lastClickMenuItemTime is shared by all rows, so a click on any menu
						// within 1500 ms of the last accepted one is ignored; clicks at t and
						// t+1200 run once, and a click at t+1600 runs again.
						long d = System.currentTimeMillis() - lastClickMenuItemTime;
						if (d >=1500) {// 防止一次点击多次执行
							onMenuItemClick(v, t);
							lastClickMenuItemTime = System.currentTimeMillis();
						}
					}
				});
			} else {
				imgMenu.setVisibility(View.GONE);
			}
		}

		// 绑定view与当前项的对应关系
		veiw2obj.put(view, t);
		return view;
	}

	/**
	 * Starts at 0, so the first menu click always passes the 1500 ms check.
	 */
	private long lastClickMenuItemTime;

	//***************抽象方法***************
	protected abstract void initItem(View v, final int index, final T model);
	/**
	 * 判断此项 是否正在播放
	 */
	protected abstract boolean isPlaying(T model);
	/**
	 * 是否显示播放动画子类重写
	 */
	protected boolean isShowPlayingAnimation() {
		return true;
	}
	/**
	 * 播放列表中的动画是否需要动起来子类重写
	 */
	protected boolean isStartPlayingAnimation() {
		// Returning false keeps the icon still and stops an animation that is running.
		return true;
	}
	/**
	 * 菜单按钮点击处理,在子类中实现
	 */
	protected abstract void onMenuItemClick(View v, T model);
	/**
	 * 是否显示MenuItem子类重写
	 */
	protected boolean isShowMenuItem() {
		return true;
	}

	//***************外部刷新手段***************
	/**
	 * 刷新播放状态抽象接口
	 */
	public abstract void refreshPlayState();
	/**
	 * 设置列表数据
	 */
	public void setList(List<T> list) {
		// The selection is kept as it is; only the rows are rebuilt.
		this.list = list;
		// 通知适配器内容区域有变化,刷新内容区域
		notifyDataSetInvalidated();
	}

	//***************选择状态***************
	/**
	 * 全部选中或全部取消选中
	 */
	public void setSelectAll(boolean isSelectAll) {
		if (selectIndexList == null) {
			selectIndexList = new ArrayList<Integer>();
		}
		// The selection is cleared and then refilled with 0 to size-1; three items give [0, 1, 2].
		// The listener is notified even when nothing changed.
		selectIndexList.clear();
		if (isSelectAll && list != null) {
			for (int i = 0, length = list.size(); i < length; ++i) {
				selectIndexList.add(i);
			}
		}
		this.selectChange();
	}

    /**
     * 为列表监听选择变化事件
     */
    public void setSelectChangeListener(ISelectChangeListener selectChangeListener) {
        this.selectChangeListener = selectChangeListener;
    }

    /**
     * 选中指定项
     */
    public void setSelectIndex(int selectIndex) {
        if (selectIndexList == null) {
            selectIndexList = new ArrayList<Integer>();
        }
        // Only positions not already present are added, and there is no range check; unlike
        // toggleSelect, rows are not invalidated.
        if (isSelect(selectIndex) == -1) {
            selectIndexList.add(selectIndex);
            selectChange();
        }
    }

    /**
     * 切换指定项的选中状态
     */
    public void toggleSelect(int selectIndex) {
        if (selectIndexList == null) {
            selectIndexList = new ArrayList<Integer>();
        }
        int position = isSelect(selectIndex);
        if (position == -1) {
            selectIndexList.add(selectIndex);
        } else {
            selectIndexList.remove(position);
        }
        // Both run on every toggle, so a row tap anywhere in the row redraws its check box with
        // the new state.
        selectChange();
        this.notifyDataSetInvalidated();
    }

    /**
     * 列表项播放状态变化接口
     */
    public interface IPlayStateChangeable {
        /**
         * true marks the row as the one playing, false returns it to the idle look.
         */
        public void setPlayState(boolean isPlaying);
    }
}
