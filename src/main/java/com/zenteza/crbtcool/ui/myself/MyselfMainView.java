/*
 * Builds a two-column grid of shortcut tiles from ShortcutService's shortcutInfos list. createView
 * sets up the grid, registers a data-change listener that notifies the adapter, and then attaches
 * ShortcutAdapter. The adapter reads the service's list directly on every call, reuses
 * PluginShortcut tiles, and rebinds the title, description, icon and hint for each position. A tap
 * passes the tile's tagged ShortcutInfo back to the service.
 */
package com.zenteza.crbtcool.ui.myself;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.telmerex.imusic.service.ShortcutService;
import com.telmerex.util.ViewUtil;
import com.zenteza.crbtcool.ui.ICreateViewIntoFragment;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.io.File;

/**
 * 我的彩铃更多
 * 
 */
public class MyselfMainView implements ICreateViewIntoFragment {

	private GridView mGridView;
	private ShortcutAdapter shortcutAdapter;
	private ShortcutService mShortCutService;

	@Override
	public View createView(Fragment fragment) {
		FragmentActivity activity = fragment.getActivity();
		mGridView = new GridView(fragment.getActivity());
		mGridView.setBackgroundColor(Color.WHITE);
		mGridView.setNumColumns(2);
		// Each column is 93dp converted to pixels; STRETCH_COLUMN_WIDTH then widens both columns
		// to fill the grid.
		mGridView.setColumnWidth(ViewUtil.dip2px(activity,
				93));
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setGravity(Gravity.CENTER);
		mGridView.setVerticalScrollBarEnabled(false);

		mShortCutService = ShortcutService.getInstance(fragment.getActivity());
		// Registered before shortcutAdapter exists, so onChanged checks for null in case a change
		// arrives in between.
		mShortCutService.addDataChangeListener(new ShortcutService.DataChangeListener(
				fragment.getActivity()) {
			@Override
			protected void onChanged() {
				if (shortcutAdapter != null) {
					shortcutAdapter.notifyDataSetChanged();
				}
			}
		});
		shortcutAdapter = new ShortcutAdapter(activity);
		mGridView.setAdapter(shortcutAdapter);

		SkinManager.getInstance().setStyle(mGridView,
				"MYSELF_BG");
		return mGridView;
	}

	public class ShortcutAdapter extends BaseAdapter {

		private Context mContext;

		public ShortcutAdapter(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			// A null list counts as zero tiles.
			return mShortCutService.shortcutInfos == null ? 0
					: mShortCutService.shortcutInfos.size();
		}

		@Override
		public ShortcutService.ShortcutInfo getItem(int position) {
			return mShortCutService.shortcutInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PluginShortcut shortcut;
			if (convertView != null && convertView instanceof PluginShortcut) {
				shortcut = (PluginShortcut) convertView;
			} else {
				// The click reads the tile's tag at tap time, so a reused tile sends the
				// ShortcutInfo of the position it currently shows.
				shortcut = new PluginShortcut(mContext) {

					@Override
					protected void shortcutOnClick(FragmentActivity activity) {
						mShortCutService.handleShortcutValue(getContext(),
								(ShortcutService.ShortcutInfo) getTag());
					}

					@Override
					public void onRefresh() {
					}
				};
			}
			ShortcutService.ShortcutInfo shortcutInfo = getItem(position);

			// The tag must be set because the click handler reads its ShortcutInfo back from it.
			shortcut.setTag(shortcutInfo);
			shortcut.setTitle(shortcutInfo.name);
			shortcut.setDesc(shortcutInfo.desc);
			// A positive resource id wins; otherwise a non-empty iconPath is decoded, but only if
			// the file exists. For example, iconResId 0 with a path to an existing file gives a
			// bitmap icon.
			if (shortcutInfo.iconResId > 0) {
				shortcut.setIcon(mContext.getResources().getDrawable(
						shortcutInfo.iconResId));
			} else if (shortcutInfo.iconPath != null
					&& shortcutInfo.iconPath.length() > 0) {
				File iconFile = new File(shortcutInfo.iconPath);
				if (iconFile.exists()) {
					shortcut.setIcon(new BitmapDrawable(mContext
							.getResources(), BitmapFactory.decodeFile(iconFile
							.toString())));
				}

			}
			// A null or empty hint hides the hint view.
			shortcut.setHintText(shortcutInfo.hintText);
			return shortcut;
		}

	}

	@Override
	public void onDestroyView() {
	}

}
