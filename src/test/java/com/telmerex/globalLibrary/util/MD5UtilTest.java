/*
 * Checks that MD5Util.getMD5String returns 32 lower-case hex digits of the digest of the string's
 * UTF-8 bytes, for ASCII and Chinese input.
 */
package com.telmerex.globalLibrary.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MD5UtilTest {

    @Test
    public void md5IsLowerCaseHexOfUtf8Bytes() {
        // 缓存文件名 = MD5(url)
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getMD5String("abc"));
        // The input is multi-byte, so a different charset would change the digest.
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", MD5Util.getMD5String("中文"));
    }
}
