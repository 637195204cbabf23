/*
 * Checks that converterToSpell turns Chinese characters into lower-case pinyin with no separators,
 * and that it lower-cases Latin letters and keeps spaces and digits.
 */
package com.telmerex.globalLibrary.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Pinyin4JUtilTest {

    @Test
    public void chineseBecomesLowerCaseFullPinyinAndOtherCharactersAreKept() {
        // 本地音乐按 pinyin 排序、按首字母索引
        assertEquals("lvsedejay 2", Pinyin4JUtil.converterToSpell("绿色的Jay 2"));
    }
}
