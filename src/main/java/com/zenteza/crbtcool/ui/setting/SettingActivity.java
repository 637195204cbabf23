/*
 * Shows the preferences from R.xml.settings under a skinned action bar. A click on the preference
 * keyed skin opens SkinUI and is consumed; any other click goes to the superclass, and the home
 * button closes the screen.
 */
package com.zenteza.crbtcool.ui.setting;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.util.AppUtils;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.skin.SkinManager;
import com.zenteza.crbtcool.ui.skin.SkinUI;

/**
 * 系统设置：耳机线控(headphone)、拔出耳机暂停(headphonePause)，以及进入换肤页面。
 * 开关保存在默认 SharedPreferences 中，由 MainPlayer 读取
 */
public class SettingActivity extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		getSupportActionBar().setTitle(R.string.setting);
		AppUtils.initActionBar(getSupportActionBar());
		SkinManager.getInstance().setStyle(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Written as "skin".equals so that a preference without a key (null) does not throw.
		if ("skin".equals(preference.getKey())) {
			SkinUI.show(this);
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
