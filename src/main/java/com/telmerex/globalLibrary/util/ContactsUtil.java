/*
 * Reads the phone-number rows of the contacts provider and groups them into one ContactsInfo per
 * contact, each holding every number found for it.
 */
package com.telmerex.globalLibrary.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录
 */
public final class ContactsUtil {
	public static class ContactsInfo {
		public long id;
		public String name;
		/** 头像uri，没有为null */
		public String photo;
		public List<String> phones = new ArrayList<String>();
	}

	private ContactsUtil() {
	}

	/**
	 * 所有有电话号码的联系人及其号码
	 */
	public static List<ContactsInfo> getAllContacts(Context context) {
		// Keyed by contact id, so the several phone rows of one contact merge into one entry, kept
		// in the order each contact first appears in the cursor.
		Map<Long, ContactsInfo> contacts = new LinkedHashMap<Long, ContactsInfo>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		// A null cursor yields an empty list.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					ContactsInfo info = contacts.get(id);
					// Name and photo come from the first row seen for a contact; later rows only
					// add their number, so rows A then B give phones [A, B].
					if (info == null) {
						info = new ContactsInfo();
						info.id = id;
						info.name = cursor.getString(1);
						info.photo = cursor.getString(2);
						contacts.put(id, info);
					}
					info.phones.add(cursor.getString(3));
				}
			} finally {
				cursor.close();
			}
		}
		return new ArrayList<ContactsInfo>(contacts.values());
	}
}
