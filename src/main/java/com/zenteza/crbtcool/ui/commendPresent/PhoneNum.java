/*
 * Contact picker. It loads all contacts, expands them into one entry per phone number, sorts the
 * entries by the pinyin spelling of the name, and shows them in a list with a pinyin navigation
 * bar. Tapping an entry puts its number in the host activity's result under "phoneNum" and
 * finishes that activity. initNavigate must run after initListView, since it reads the sorted
 * contactsInfoList. The pinyin list it builds follows the same order, so the bar's positions match
 * list rows.
 */
package com.zenteza.crbtcool.ui.commendPresent;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.globalLibrary.util.ContactsUtil;
import com.telmerex.globalLibrary.util.Pinyin4JUtil;
import com.telmerex.view.PinyinNavigate;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistAdapter;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneNum extends BaseFragment implements EmptyActivity.IShowInEmptyActivity {
	private ListView lstPhone;
	private AbsPlaylistAdapter<ContactsUtil.ContactsInfo> adapter;
	private List<ContactsUtil.ContactsInfo> contactsInfoList;
	private PinyinNavigate navigate;

	private void initListView(View view) {
		if(lstPhone == null) {
			lstPhone = (ListView) view.findViewById(R.id.lstPhone);
		}

		// The entry list is cleared and rebuilt from this fresh query on every call.
		List<ContactsUtil.ContactsInfo> list = ContactsUtil.getAllContacts(getSherlockActivity());

		if(contactsInfoList == null) {
			contactsInfoList = new ArrayList<ContactsUtil.ContactsInfo>();
		}
		contactsInfoList.clear();

		// one list entry per phone number
		for (ContactsUtil.ContactsInfo contactsInfo : list) {
			// Contacts whose phones list is null produce no entries.
			if(contactsInfo.phones != null) {
				for (String phone : contactsInfo.phones) {
					// A contact with two numbers yields two entries that share its name, id and
					// photo, each holding one number.
					ContactsUtil.ContactsInfo info = new ContactsUtil.ContactsInfo();

					info.name = contactsInfo.name;
					info.id = contactsInfo.id;
					info.photo = contactsInfo.photo;

					info.phones.add(phone);

					contactsInfoList.add(info);
				}
			}
		}

		// Sorts by comparing the pinyin spelling of each name, converting both names again on
		// every comparison.
		Collections.sort(contactsInfoList, new Comparator<ContactsUtil.ContactsInfo>() {

			@Override
			public int compare(ContactsUtil.ContactsInfo object1, ContactsUtil.ContactsInfo object2) {
				return Pinyin4JUtil.converterToSpell(object1.name).compareTo(
						Pinyin4JUtil.converterToSpell(object2.name));
			}
		});

		// The first call creates the adapter. Later calls swap in the new list and reselect the
		// first visible position, so the scroll position survives a reload.
		if(adapter == null) {
			adapter = new MyAdapter(contactsInfoList);
			lstPhone.setAdapter(adapter);
		} else {
			int index = lstPhone.getFirstVisiblePosition();
			adapter.setList(contactsInfoList);
			lstPhone.setSelection(index);
		}

		lstPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Each entry was built with exactly one number, so get(0) is that entry's number.
				intent.putExtra("phoneNum", contactsInfoList.get(position).phones.get(0));
				getSherlockActivity().setResult(2, intent);
				getSherlockActivity().finish();
			}
		});
	}

	private void initNavigate(View view) {
		navigate = (PinyinNavigate) view.findViewById(R.id.phoneNavigate);
		List<String> pinyinList = new ArrayList<String>();
		for (ContactsUtil.ContactsInfo info : contactsInfoList) {
			pinyinList.add(Pinyin4JUtil.converterToSpell(info.name));
		}
		navigate.setListViewAndPinyin(lstPhone, pinyinList);
	}

	@Override
	protected View createView() {
		View view = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.phone_num);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		initListView(view);
		initNavigate(view);

		return view;
	}

	@Override
	protected void setSkin() {
		// Called after createView, so lstPhone has already been found.
		SkinManager.getInstance().setStyle(lstPhone, "LIST_VIEW");
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	/**
	 * Reuses the playlist adapter with play state and item menus turned off; the name and number
	 * views are read from the item view's tags.
	 */
	private class MyAdapter extends AbsPlaylistAdapter<ContactsUtil.ContactsInfo> {

		public MyAdapter(List<ContactsUtil.ContactsInfo> list) {
			super(list, false);
		}

		@Override
		protected boolean isPlaying(ContactsUtil.ContactsInfo item) {
			return false;
		}

		@Override
		protected void initItem(View view, int position, ContactsUtil.ContactsInfo item) {
			TextView name = (TextView) view.getTag(R.id.txtMusicName);
			TextView phone = (TextView) view.getTag(R.id.txtSingerName);
			name.setText(item.name);
			phone.setText(item.phones.get(0));

		}

		@Override
		public void refreshPlayState() {}

		@Override
		protected boolean isShowMenuItem() {
			return false;
		}

		@Override
		protected void onMenuItemClick(View v, ContactsUtil.ContactsInfo item) {}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// navigate is set in createView, so this relies on the view having been created.
		navigate.closeOverlay();
	}
}
