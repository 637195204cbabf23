/*
 * Menu screen with two entries, one to add an advise and one to list the user's advises, shown
 * inside EmptyActivity. createView inflates the layout and builds the list. setSkin then sets the
 * action bar, the list style and the backgrounds; it uses lvFunction, mAdapter and contentView, so
 * it depends on createView having run first. Each tap opens the matching screen through that
 * screen's static show().
 */
package com.zenteza.crbtcool.ui.advise;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.telmerex.util.AppUtils;
import com.telmerex.util.ViewUtil;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

public class FunctionList extends BaseFragment implements EmptyActivity.IShowInEmptyActivity {
	private ListView lvFunction;
	private BaseAdapter mAdapter;
	private View contentView;

	private void initActionBar() {
		ActionBar ab = getSherlockActivity().getSupportActionBar();
		AppUtils.initActionBar(ab);
		ab.setTitle(getStrings(R.string.my_advise));
		ab.show();
	}

	private void initListView(final View view) {
		lvFunction = (ListView) view.findViewById(R.id.lvFunction);
		// The order of the two labels matters, because the click handler chooses the screen by
		// position.
		mAdapter = new ArrayAdapter<String>(getSherlockActivity(),
				android.R.layout.simple_list_item_1, new String[] {
						getStrings(R.string.add_advise),
						getStrings(R.string.my_advise) }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is built on every call and convertView is ignored, so skin styles are
				// applied again each time a row is drawn.
				LinearLayout mLayout = new LinearLayout(view.getContext());
				mLayout.setOrientation(LinearLayout.VERTICAL);
				TextView txtTitle = new TextView(getContext());
				mLayout.addView(txtTitle);
				txtTitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				txtTitle.setText(getItem(position));
				SkinManager.getInstance().setStyle(txtTitle,
						"LIST_ITEM_TITLE_2");
				// Converts 10 dp to pixels for padding on all four sides of the title.
				int padding10 = ViewUtil.dip2px(view.getContext(), 10);
				txtTitle.setPadding(padding10, padding10, padding10, padding10);
				View viewSeparator = new View(view.getContext());
				mLayout.addView(viewSeparator);
				SkinManager.getInstance().setStyle(viewSeparator,
						"LIST_ITEM_SEPARATOR");
				SkinManager.getInstance().setStyle(mLayout, "LIST_ITEM");
				return mLayout;
			}
		};
		// The list's own divider is removed because each row adds its own styled separator view.
		lvFunction.setDivider(null);
		lvFunction.setDividerHeight(0);
		lvFunction.setAdapter(mAdapter);
		lvFunction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long position) {
				// Position 0 opens AddAdvise and position 1 opens AdviseList; any other position
				// does nothing.
				switch (pos) {
				case 0:
					AddAdvise.show(getSherlockActivity());
					break;
				case 1:
					AdviseList.show(getSherlockActivity());
					break;
				}
			}
		});
	}

	public static void show(Context context) {
		// A new EmptyActivity is started unless the context is already an EmptyActivity showing
		// this class, so tapping from this screen does not stack a second copy of it.
		if (!(context instanceof EmptyActivity)
				|| !FunctionList.class.getName().equals(
						((EmptyActivity) context).getContentClassName())) {
			Intent intent = new Intent(context, EmptyActivity.class);
			intent.putExtra("className",
					FunctionList.class.getName());
			context.startActivity(intent);
		}
	}

	@Override
	public View createView() {
		contentView = SkinManager.getInstance().layoutInflate(
				getSherlockActivity(), R.layout.advise_function_list);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		initListView(contentView);
		return contentView;
	}

	@Override
	public SherlockFragment getFragment() {
		return new FunctionList();
	}

	@Override
	protected void setSkin() {
		initActionBar();
		ResManager mRM = ResManager.getInstance(getSherlockActivity());
		SkinManager.getInstance().setStyle(lvFunction, "LIST_VIEW");
		// Invalidating the data makes the list rebuild its rows, so they are built again with the
		// current skin styles.
		mAdapter.notifyDataSetInvalidated();
		TextView txtPhone = (TextView) contentView.findViewById(R.id.txtPhone);
		txtPhone.setTextColor(mRM.getColor(R.color.default_textcolor));
		// The root background comes from the skin's MAIN_BG drawable.
		contentView.setBackgroundDrawable(AppUtils.getSkinDrawable(getSherlockActivity(), "MAIN_BG"));
	}
}
