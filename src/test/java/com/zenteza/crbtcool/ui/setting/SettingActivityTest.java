/*
 * Robolectric tests that tap SettingActivity's preference rows through the screen's own item-click
 * handler, then check the effects. Two switches must end up false in the default
 * SharedPreferences, and the skin row must launch EmptyActivity with SkinUI named in an extra.
 */
package com.zenteza.crbtcool.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.skin.SkinUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs under a plain android.app.Application instead of the one the manifest names, so no
 * app-level setup runs before the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingActivityTest {

	/** 点一下列表中的设置项，和用户点击走同一条路径 */
	private static void click(PreferenceScreen screen, String key) {
		// 设置项没有分组，列表位置即其顺序
		screen.onItemClick(null, null, screen.findPreference(key).getOrder(), 0);
	}

	@Test
	public void switchesTurnOffWhatPlayerReads() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		// MainPlayer 读取的默认 SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(prefs.getBoolean("headphone", true));

		click(activity.getPreferenceScreen(), "headphone");
		click(activity.getPreferenceScreen(), "headphonePause");

		// Values are read back with a default of true, so these checks pass only when false was
		// actually written, not when the key is merely missing.
		assertFalse(prefs.getBoolean("headphone", true));
		assertFalse(prefs.getBoolean("headphonePause", true));
	}

	@Test
	public void skinEntryOpensSkinUi() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);

		click(activity.getPreferenceScreen(), "skin");

		// Robolectric records the intent passed to startActivity; if the click started nothing,
		// this returns null and the next line throws.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmptyActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(SkinUI.class.getName(), started.getStringExtra(EmptyActivity.FRAGMENT_CLASS_NAME));
	}
}
