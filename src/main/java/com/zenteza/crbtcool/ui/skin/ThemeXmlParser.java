/*
 * Reads a skin XML document into named ThemeInfo styles and AnimInfo frame animations, plus the
 * theme's name and version. parser(Context, InputStream) does the work, and parser(Context,
 * String) opens a file and hands it over. Styles are read in document order, and each child
 * element's text is written by reflection to the ThemeInfo field of the same name, with unit
 * strings converted to pixels for float and int fields. The results are read through the getters
 * after a parse.
 */
package com.zenteza.crbtcool.ui.skin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ThemeXmlParser {

	private String themeName;
	private String themeVersion;
	/**
	 * Filled once, when the class loads, with ThemeInfo's declared field names.
	 */
	private static List<String> fieldList = new ArrayList<String>();

	static {
		Field[] fs = ThemeInfo.class.getDeclaredFields();
		for (Field f : fs) {
			fieldList.add(f.getName());
		}
	}
	private Map<String, ThemeInfo> themes = null;

	private Map<String, AnimInfo> animations = null;

	public Map<String, AnimInfo> getAnimations() {
		return animations;
	}

	public String getThemeName() {
		return themeName;
	}

	public String getThemeVersion() {
		return themeVersion;
	}

	public Map<String, ThemeInfo> getThemes() {
		return themes;
	}

	public void parser(Context context, InputStream is) {
		// Cleared first, so the getters return null if the document fails to parse; themeName and
		// themeVersion are not cleared and keep earlier values.
		themes = null;
		animations = null;
		Document dom = null;
		DocumentBuilder builder = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Rejecting DOCTYPE declarations blocks external entities and entity expansion;
			// parsers without the feature throw here and go on with their defaults.
			factory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// not every parser supports this feature
		}
		try {
			builder = factory.newDocumentBuilder();
			dom = builder.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dom != null) {
			NodeList themeDom = dom.getElementsByTagName("theme");
			Node rootNode = null;
			// Only the first <theme> element supplies name and version.
			if (themeDom != null && themeDom.getLength() > 0) {
				rootNode = themeDom.item(0);
			}
			if (rootNode != null && rootNode.getAttributes() != null) {
				Node tmpNode = rootNode.getAttributes().getNamedItem("name");
				if (tmpNode != null) {
					themeName = tmpNode.getNodeValue();
				}
				tmpNode = rootNode.getAttributes().getNamedItem("version");
				if (tmpNode != null) {
					themeVersion = tmpNode.getNodeValue();
				}

			}
			Log.e("//", "//// parser themeName:" + themeName + " themeVersion:"
					+ themeVersion);
			themes = new HashMap<String, ThemeInfo>();
			animations = new HashMap<String, AnimInfo>();
			NodeList themeList = dom.getElementsByTagName("style");
			for (int i = 0; i < themeList.getLength(); i++) {

				Node styNode = null;
				ThemeInfo parent = null;
				styNode = themeList.item(i);
				ThemeInfo temp = null;

				Node parentNode = styNode.getAttributes().getNamedItem("parent");
				// A parent is looked up among styles already parsed, so it must come earlier in
				// the document; an unknown or later parent leaves the style starting from a fresh
				// ThemeInfo with its parent field unset.
				if (parentNode != null && parentNode.getNodeValue() != null
						&& parentNode.getNodeValue().length() > 0) {
					parent = null;
					String vl = parentNode.getNodeValue();
					if (vl != null && vl.length() > 0) {
						parent = themes.get(vl);
						if (parent != null) {
							temp = parent.clone();
							temp.parent = vl;
						}
					}
				}
				if (temp == null) {
					temp = new ThemeInfo();
				}
				temp.name = styNode.getAttributes().getNamedItem("name")
						.getNodeValue();
				NodeList temp_nodes = styNode.getChildNodes();
				for (int j = 0; j < temp_nodes.getLength(); j++) {
					Node node_temp = temp_nodes.item(j);
					if (node_temp instanceof Element) {
						String tmpKey = node_temp.getNodeName();
						String tmpValue = null;
						if (node_temp.getFirstChild() != null) {
							tmpValue = node_temp.getFirstChild().getNodeValue();
						}
						if (!TextUtils.isEmpty(tmpValue)) {
							tmpValue = tmpValue.trim();
						}
						try {
							// Element names must match ThemeInfo field names exactly; an unknown
							// name throws NoSuchFieldException, which is caught, so only that
							// element is skipped.
							Field f = temp.getClass().getDeclaredField(tmpKey);
							String fType = f.getType().getName();

							// Types are matched by name: <width>10dp</width> goes through
							// getPxValue to int pixels, while
							// <textColor_normal>0xFF112233</textColor_normal> goes through
							// Long.decode, which also accepts a leading # or a decimal number. Any
							// other type is stored as the raw string.
							if ("float".equals(fType)) {
								f.setFloat(temp,
										Utils.getPxValue(context, tmpValue));
							} else if ("int".equals(fType)) {
								f.setInt(temp, (int) (Utils.getPxValue(context,
										tmpValue)));
							} else if ("long".equals(fType)) {
								f.setLong(temp, Long.decode(tmpValue));
							} else {
								f.set(temp, tmpValue);
							}
							// A unitless textSize such as "14" is first stored as 14.0 and then
							// replaced by dp2px of it, so bare text sizes are read as dp.
							if ("textSize".equalsIgnoreCase(tmpKey)
									&& TextUtils.isDigitsOnly(tmpValue)) {
								f.setFloat(temp, Utils.dp2px(context,
										temp.textSize));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// A later style with the same name replaces the earlier one in the map.
				themes.put(temp.name, temp);
			}

			NodeList aniNodes = dom.getElementsByTagName("animation");
			for (int i = 0; i < aniNodes.getLength(); i++) {
				Node aniNode = aniNodes.item(i);

				AnimInfo animInfo = new AnimInfo();
				animInfo.name = aniNode.getAttributes().getNamedItem("name")
						.getNodeValue();
				animInfo.type = aniNode.getAttributes().getNamedItem("type")
						.getNodeValue();
				NodeList frames = aniNode.getChildNodes();
				for (int j = 0; j < frames.getLength(); j++) {
					Node frameNode = frames.item(j);
					if ("frame".equals(frameNode.getNodeName())) {
						AnimInfo.Frame frame = new AnimInfo.Frame();
						frame.duration = Integer.valueOf(frameNode
								.getAttributes().getNamedItem("duration")
								.getNodeValue());
						frame.source = frameNode.getAttributes()
								.getNamedItem("source").getNodeValue();
						// The frames list is made only when the first <frame> appears, so an
						// animation with no frames keeps a null list.
						if (null == animInfo.frames) {
							animInfo.frames = new ArrayList<AnimInfo.Frame>();
						}
						animInfo.frames.add(frame);
					}

				}
				animations.put(animInfo.name, animInfo);
			}

		} else {
			Log.e("SkinManager", "can't parse the skin document");
		}
	}

	/**
	 * An empty path is only logged and a missing file only prints its stack trace; in both cases
	 * themes and animations keep the results of any earlier parse.
	 */
	public void parser(Context context, String xpath) {
		InputStream streamSource = null;
		if (TextUtils.isEmpty(xpath)) {
			Log.e("ThemeXmlParser", "The xml file path is null");
		} else {
			try {
				streamSource = new FileInputStream(xpath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (streamSource != null) {
				parser(context, streamSource);
			}
		}
	}
}
