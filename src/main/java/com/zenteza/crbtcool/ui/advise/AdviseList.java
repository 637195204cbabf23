/*
 * Lists the user's submitted feedback and each item's answer status. createView inflates the
 * layout and calls initListView, which finds the list and hint views and then requests
 * CmdGetAdviseList. When the result arrives, the hint shows if the list is null or empty;
 * otherwise MyAdapter fills the list. Each row shows a 1-based index, the content, the time up to
 * its first space and a status. Its detail button either shows a toast or opens AdviseReplyList.
 * setSkin restyles the list and hint and invalidates the adapter, so visible rows are redrawn with
 * the new skin.
 */
package com.zenteza.crbtcool.ui.advise;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetAdviseList;
import com.telmerex.net.imusic.element.Advise;
import com.telmerex.util.AppUtils;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.List;

public class AdviseList extends BaseFragment implements EmptyActivity.IShowInEmptyActivity {
	private MyAdapter mAdapter;
	private ListView listView;
	private HintImageView hintText;

	private void initListView(View listLayout) {
		Toast.makeText(getSherlockActivity(), R.string.getting_advise,
				Toast.LENGTH_SHORT).show();
		final CmdGetAdviseList cmd = new CmdGetAdviseList();
		// Looked up only once; if initListView runs again, the views already found are reused.
		if (listView == null) {
			listView = (ListView) listLayout.findViewById(R.id.playlist);
		}
		if (hintText == null) {
			hintText = (HintImageView) listLayout.findViewById(R.id.hintText);
		}
		NetworkManager.getInstance().connector(getSherlockActivity(), cmd,
				new QuietHandler(getSherlockActivity()) {

					@Override
					protected void networkEnd(Object result) {
						if (result instanceof CmdGetAdviseList) {
							CmdGetAdviseList cmd = (CmdGetAdviseList) result;
							List<Advise> data = cmd.response.results;
							// A null list and an empty list both show the hint instead of the
							// list.
							if (data == null || data.isEmpty()) {
								hintText.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							} else {
								hintText.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
								// The adapter is created on the first non-empty result and kept;
								// later results replace its data through setData.
								if (mAdapter == null) {
									mAdapter = new MyAdapter(data);
									listView.setAdapter(mAdapter);
								} else {
									mAdapter.setData(data);
								}
							}
						}
					}
				});
	}

	public static void show(Context context) {
		Intent intent = new Intent(context, EmptyActivity.class);
		intent.putExtra("className", AdviseList.class.getName());
		intent.putExtra("title", context.getString(R.string.my_advice));
		context.startActivity(intent);
	}

	@Override
	public View createView() {
		View listLayout = SkinManager.getInstance().layoutInflate(
				getSherlockActivity(), R.layout.playlist);
		listLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		initListView(listLayout);
		return listLayout;
	}

	@Override
	public SherlockFragment getFragment() {
		return new AdviseList();
	}

	private class MyAdapter extends BaseAdapter {
		private List<Advise> data;

		public MyAdapter(List<Advise> list) {
			this.data = list;
		}

		@Override
		public int getCount() {
			// Counts null data as zero. getItem and getView index data directly, which works
			// because the shown callers pass it only non-empty lists.
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, so ids are not stable when the data is replaced.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Advise item = data.get(position);
			// Each new row stores its child views as tags keyed by their ids, so a recycled row
			// reads them back without searching again.
			if (convertView == null) {
				convertView = SkinManager.getInstance().layoutInflate(
						getSherlockActivity(), R.layout.advise_list_item);
				convertView.setTag(R.id.txtIndex,
						convertView.findViewById(R.id.txtIndex));
				convertView.setTag(R.id.txtAdviseMsg,
						convertView.findViewById(R.id.txtAdviseMsg));
				convertView.setTag(R.id.txtAdviseTime,
						convertView.findViewById(R.id.txtAdviseTime));
				convertView.setTag(R.id.txtMode,
						convertView.findViewById(R.id.txtMode));
				convertView.setTag(R.id.btnDetail,
						convertView.findViewById(R.id.btnDetail));
				convertView.setTag(R.id.separator,
						convertView.findViewById(R.id.separator));
			}

			ResManager rm = ResManager.getInstance(getSherlockActivity());
			TextView txtIndex = (TextView) convertView
					.getTag(R.id.txtIndex);
			TextView txtAdviseMsg = (TextView) convertView
					.getTag(R.id.txtAdviseMsg);
			TextView txtAdviseTime = (TextView) convertView
					.getTag(R.id.txtAdviseTime);
			TextView txtMode = (TextView) convertView
					.getTag(R.id.txtMode);
			Button btnDetail = (Button) convertView
					.getTag(R.id.btnDetail);
			View separator = (View) convertView
					.getTag(R.id.separator);
			// Button colours and skin styles are set on every bind, not only at inflation, so a
			// recycled row picks up a skin change after invalidation.
			btnDetail.setBackgroundDrawable(rm
					.getDrawable(R.drawable.advise_btn_bg));
			btnDetail.setTextColor(rm.getColor(R.color.default_textcolor));
			// Positions start at zero, so the first row shows "1".
			txtIndex.setText(String.valueOf(position + 1));
			txtAdviseMsg.setText(item.content);
			// Keeps only the text before the first space, so "abc 12" shows as "abc"; a time with
			// no space is shown whole.
			txtAdviseTime
					.setText(item.time.contains(" ") ? item.time.split(" ")[0]
							: item.time);
			// Only flag 0 counts as unanswered; any other value shows answered_already.
			txtMode.setText(item.flag == 0 ? getStrings(R.string.no_answer)
					: getStrings(R.string.answered_already));
			// A new listener is created on each bind and captures this position's item, so a
			// recycled row never opens the item it showed before.
			btnDetail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (item.flag == 0) {
						Toast.makeText(getSherlockActivity(),
								R.string.no_answer_right_now,
								Toast.LENGTH_SHORT).show();
					} else {
						AdviseReplyList.show(getSherlockActivity(), item);
					}
				}
			});
			SkinManager.getInstance().setStyle(convertView,
					"LIST_ITEM");
			SkinManager.getInstance().setStyle(convertView,
					"LIST_ITEM_TITLE_1");
			SkinManager.getInstance().setStyle(txtAdviseTime,
					"LIST_ITEM_DESC_1");
			SkinManager.getInstance().setStyle(txtMode,
					"TEXT_NOTIFICATION");
			SkinManager.getInstance().setStyle(separator,
					"LIST_ITEM_SEPARATOR");
			return convertView;
		}

		public void setData(List<Advise> data) {
			this.data = data;
			// Invalidation makes the list rebuild all rows from the new list.
			notifyDataSetInvalidated();
		}
	}

	@Override
	protected void setSkin() {
		AppUtils.initActionBar(getSherlockActivity().getSupportActionBar());
		SkinManager.getInstance().setStyle(listView,
				"LIST_VIEW");
		if (mAdapter != null) {
			// Redraws existing rows so that getView applies the new skin styles.
			mAdapter.notifyDataSetInvalidated();
		}
		// The empty-list hint shows text only, with no image.
		hintText.setHintImage(null);
		hintText.setHintText(ResManager.getInstance(getSherlockActivity())
				.getString(R.string.hint_no_advise));
		hintText.setBackgroundDrawable(AppUtils.getSkinDrawable(
				getSherlockActivity(), "MAIN_BG"));
		SkinManager.getInstance().setStyle(hintText,
				"TEXT_2");
	}
}
