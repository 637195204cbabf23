// 中国移动 CMM SDK（cmsc 音乐 SDK jar）中 PullXMLTool 的替身（stand-in）：原 SDK 无法获得，这里只写 InitCmm2 用到的成员。
// 初始化服务器的应答形如 <response><result>0</result><resultDesc>…</resultDesc></response>。
package com.cmsc.cmmusic.init;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PullXMLTool {

	public static InputStream byte2InputStream(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	public static String pull2Result(InputStream in) {
		return pull(in, "result");
	}

	public static String pull2ResultDesc(InputStream in) {
		return pull(in, "resultDesc");
	}

	private static String pull(InputStream in, String tag) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
					return parser.nextText();
				}
			}
		} catch (Exception e) {
			android.util.Log.e("SDK_LW_CMM", "pull " + tag, e);
		}
		return null;
	}
}
