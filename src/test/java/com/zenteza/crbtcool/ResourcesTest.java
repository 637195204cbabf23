/*
 * Checks, under Robolectric with a plain Application, that the app's resources have the shape the
 * rest of the code assumes. It covers tab-title order, the "id;title" form of list-menu entries,
 * format strings that accept the callers' argument types, fixed styleable indices, drawables that
 * must be bitmaps, and that every picture the built-in skin names can be opened. Each test reads
 * resources straight from the shared app and res fields. Only the last test goes through
 * SkinManager, whose applyTheme has to run before its lookups.
 */
package com.zenteza.crbtcool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import com.zenteza.crbtcool.ui.skin.SkinManager;
import com.zenteza.crbtcool.ui.skin.ThemeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** 代码对资源内容的约定：Tab 名比较、列表菜单格式、格式化参数、按下标读取的属性、位图强转 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	/**
	 * JUnit builds a new instance for each test, so these fields come from the application
	 * Robolectric prepared for that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final Resources res = app.getResources();

	@Test
	public void mainTabsMatchTheNamesTheIndicatorComparesWith() {
		String[] tabs = res.getStringArray(R.array.mainTabTitles);
		// Only positions 0 and 3 are pinned to named strings; positions 1 and 2 are covered only
		// by the count of four.
		assertEquals(4, tabs.length);
		assertEquals(app.getString(R.string.mine), tabs[0]);
		assertEquals(app.getString(R.string.fun_place), tabs[3]);
	}

	@Test
	public void listMenusCarryNumericIdsTheClickHandlersSwitchOn() {
		int[] menus = { R.array.localmusic_popmenu, R.array.mylove_online, R.array.mylove_local,
				R.array.myplaylist, R.array.myplaylist_music_online, R.array.myplaylist_music_local,
				R.array.myringtone_popmenu, R.array.crbt_default, R.array.ringbox_default,
				R.array.download_sart, R.array.download_end, R.array.download_pause,
				R.array.player_playlist_popmenu_items_online, R.array.player_playlist_popmenu_items_local,
				R.array.player_popmenu_items };
		for (int id : menus) {
			for (String item : res.getStringArray(id)) {
				// Each entry must split on ';' into exactly two parts, and the first part must
				// parse as an int. For example "3;Delete" passes, while "3;" fails because split
				// drops trailing empties. parseInt throws NumberFormatException on a bad id, which
				// fails the test without an assert.
				String[] parts = item.split(";");
				assertEquals(item, 2, parts.length);
				Integer.parseInt(parts[0]);
			}
		}
		// 试听页选项：事件编号;标题;说明，0~10 各一项
		String[] options = res.getStringArray(R.array.subPlayOptions);
		assertEquals(11, options.length);
		for (int i = 0; i < options.length; i++) {
			// Entry i must start with the event number i, so array order is event order:
			// options[4] must begin with "4;".
			assertEquals(String.valueOf(i), options[i].split(";")[0]);
			assertEquals(3, options[i].split(";").length);
		}
	}

	@Test
	public void formatStringsTakeTheArgumentsTheCallersPass() {
		// String.format throws on a mismatched conversion, such as %d given a String, so each line
		// fails if a placeholder can't take these argument types. contains() then checks that the
		// argument actually reaches the output.
		String s = String.format(app.getString(R.string.set_which_default_crbt), "歌名", "歌手");
		assertTrue(s.contains("歌名") && s.contains("歌手"));
		assertTrue(String.format(app.getString(R.string.hot_and_price), 12, "2元").contains("2元"));
		// Only the second float, 3.25, is looked for. Its placeholder must print at least two
		// decimals; %.1f would round it to 3.3 and fail.
		assertTrue(String.format(app.getString(R.string.download_percent), 1.5f, 3.25f).contains("3.25"));
		assertTrue(String.format(app.getString(R.string.lyrix_delay), 0.5f).contains("0.5"));
		assertTrue(String.format(app.getString(R.string.sure_del_select_songs), 3).contains("3"));
		assertTrue(String.format(app.getString(R.string.max_second), 45).contains("45"));
	}

	@Test
	public void viewsFindTheirAttributesAndBitmapsWhereTheCodeLooks() {
		// GridView / PinyinNavigate / LyricView 按固定下标读取属性
		assertEquals(2, R.styleable.gridView_columnsNum);
		// Styleable constants are attribute positions within each declare-styleable, so reordering
		// the attrs in the XML changes these values and fails here.
		assertEquals(3, R.styleable.gridView_gridGravity);
		assertEquals(2, R.styleable.pinyinNavigate_navTextColor);
		assertEquals(6, R.styleable.pinyinNavigate_overlayBg);
		assertEquals(1, R.styleable.hintImage_hintText);
		assertEquals(2, R.styleable.lyricView_lyricAlign);
		// VoiceRecordDialView 把这些图强转为 BitmapDrawable
		for (int id : new int[] { R.drawable.record_dial_bg, R.drawable.record_volume, R.drawable.record_start }) {
			// A null theme is passed to getDrawable; a nine-patch or XML drawable would not be a
			// BitmapDrawable.
			assertTrue(res.getDrawable(id, null) instanceof BitmapDrawable);
		}
	}

	@Test
	public void everyPictureTheDefaultSkinNamesIsInIt() {
		// 只有图的按钮（播放、下一首……）的图由 SkinManager 从内置皮肤 assets/defaultTheme/ 读出；少一张，按钮就看不见
		SkinManager skin = SkinManager.getInstance();
		// The built-in skin is applied by name before any lookup.
		skin.applyTheme(app, SkinManager.INTERNAL_SKIN_NAME);
		// Requiring PLAYER_PLAY to have a picture proves the theme loaded, so the loop below
		// cannot pass vacuously over an empty name2theme.
		assertTrue(skin.getSkinInfo("PLAYER_PLAY").imageSource != null);
		for (ThemeInfo style : skin.name2theme.values()) {
			for (String picture : new String[] { style.imageSource, style.backgroundImage, style.backgroundImage_normal,
					style.backgroundImage_checked }) {
				// A null field means the style names no picture, and it passes. A named picture
				// must give a non-null stream, and the message shows which style and file failed.
				assertTrue(style.name + ": " + picture, picture == null || skin.getThemeResInputStream(app, picture) != null);
			}
		}
	}
}
