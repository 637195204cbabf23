/*
 * Help-and-about list whose rows come from the helpAbout string array. Row 0 shows the current
 * version with an upgrade notice and icon, and tapping it starts an upgrade check when a network
 * is available. Rows 1 and 2 load a URL from NetConfig and show it in a WebFragment. After the
 * adapter is set, the list view is styled with the skin's list style and background.
 */
package com.zenteza.crbtcool.ui.helpAbout;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.telmerex.globalLibrary.util.NetworkUtil;
import com.telmerex.net.NetConfig;
import com.telmerex.util.AppUpgrade;
import com.telmerex.util.AppUtils;
import com.telmerex.util.ViewUtil;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.WebFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

/**
 * 帮助和关于
 */
public class MainFragment extends SherlockListFragment implements EmptyActivity.IShowInEmptyActivity {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both the adapter below and showHelpOrAbout index this same array, so row positions line
		// up with the page titles.
		final ResManager resManager = ResManager.getInstance(getSherlockActivity());
		String[] strings = resManager.getStringArray(R.array.helpAbout);
		setListAdapter(new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_list_item_1,
				android.R.id.text1, strings) {
			// Each call builds a fresh row: the skinned item plus a separator view, wrapped in a
			// vertical LinearLayout styled as a list item.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SkinManager skinManager = SkinManager.getInstance();

				LinearLayout parentLinearLayout = new LinearLayout(getContext());
				parentLinearLayout.setOrientation(LinearLayout.VERTICAL);

				View helpAndAboutItem = skinManager.layoutInflate(getContext(), R.layout.help_and_about_item);
				skinManager.setStyle(helpAndAboutItem, "LIST_ITEM");
				parentLinearLayout.addView(helpAndAboutItem);

				TextView txtContent = (TextView) helpAndAboutItem.findViewById(R.id.txtContent);
				skinManager.setStyle(txtContent, "LIST_ITEM_TITLE_2");
				TextView txtDesc = (TextView) helpAndAboutItem.findViewById(R.id.txtDesc);
				ImageView updataIcon = (ImageView) helpAndAboutItem.findViewById(R.id.updataIcon);
				// Only row 0 shows the description: the upgrade or no-upgrade message filled with
				// the version, plus the icon only when hasUpgrade is set. Its 4 dp padding goes
				// above the title and below the description; other rows use 10 dp above and below
				// the title.
				if(position == 0) {
					if(ImusicApplication.getInstence().hasUpgrade) {
						setDesc(txtDesc, resManager.getString(R.string.has_upgrade));
						updataIcon.setVisibility(View.VISIBLE);
					} else {
						setDesc(txtDesc, resManager.getString(R.string.no_upgrade));
						updataIcon.setVisibility(View.GONE);
					}
					skinManager.setStyle(txtDesc, "LIST_ITEM_DESC_2");
					int padding = ViewUtil.dip2px(getSherlockActivity(), 4);
					txtContent.setPadding(0, padding, 0, 0);
					txtDesc.setPadding(0, 0, 0, padding);
				} else {
					updataIcon.setVisibility(View.GONE);
					txtDesc.setVisibility(View.GONE);
					int padding = ViewUtil.dip2px(getSherlockActivity(), 10);
					txtContent.setPadding(0, padding, 0, padding);
				}
				txtContent.setText(getItem(position));

				View separator = new View(getContext());
				parentLinearLayout.addView(separator);
				skinManager.setStyle(separator, "LIST_ITEM_SEPARATOR");

				skinManager.setStyle(parentLinearLayout, "LIST_ITEM");

				return parentLinearLayout;
			}
		});

		ListView listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						// Without a connection only a warning toast appears. With one, a toast
						// announces the check before AppUpgrade.upgrade runs.
						if(NetworkUtil.isNetworkConnectivity(getSherlockActivity())) {
							Toast.makeText(getSherlockActivity(), R.string.getting_upgrade_msg, Toast.LENGTH_SHORT)
									.show();
							AppUpgrade.upgrade(getSherlockActivity(), true);
						} else {
							Toast.makeText(getSherlockActivity(), R.string.no_net_check_it, Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
					case 2:
						// Position 1 opens help and position 2 opens about.
						showHelpOrAbout(position == 1);
					default:
						break;
				}
			}
		});
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		SkinManager.getInstance().setStyle(listView, "LIST_VIEW");
		listView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		listView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		listView.setBackgroundDrawable(AppUtils.getSkinDrawable(getSherlockActivity(), "MAIN_BG"));
	}

	/**
	 * Fills txtDesc by applying the given format string to the shortened version name. Any
	 * failure, such as a missing package or a null version name, is printed and leaves the text
	 * unchanged.
	 */
	private void setDesc(TextView txtDesc, String format) {
		try {
			PackageInfo packageInfo = txtDesc.getContext().getPackageManager()
					.getPackageInfo("com.zenteza.crbtcool", 16384);

			// keep at most the first two parts of the version name
			String[] versionArrys = packageInfo.versionName.split("\\.");
			// For example, "3.2.1" appends "3." and "2." to give "3.2.", which becomes "3.2" once
			// the trailing dot is removed; "5" gives "5".
			int count = versionArrys.length < 2 ? versionArrys.length : 2;
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < count; i++) {
				stringBuilder.append(versionArrys[i]).append(".");
			}

			if(stringBuilder.toString().endsWith(".")) {
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			}

			txtDesc.setText(String.format(format, stringBuilder.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showHelpOrAbout(boolean isHelp){
		ResManager resManager = ResManager.getInstance(getSherlockActivity());
		String[] numArray = resManager.getStringArray(R.array.helpAbout);
		// title is an index into the helpAbout array, so the page title matches the tapped row.
		int title = 0;
		String name = null;
		if(isHelp){
			title = 1;
			name = "helpUrl";
		}else{
			title = 2;
			name = "aboutUrl";
		}

		// With no URL configured under helpUrl or aboutUrl the default null is returned, and no
		// page is shown.
		String stringConfig = NetConfig.getStringConfig(name, null);
		if(!TextUtils.isEmpty(stringConfig)){
			WebFragment.show(getSherlockActivity(), numArray[title], stringConfig);
		}
	}

	@Override
	public Fragment getFragment() {
		// Returns a new instance rather than this one.
		return new MainFragment();
	}
}
