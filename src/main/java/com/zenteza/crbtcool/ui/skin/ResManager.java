/*
 * Resolves skin resources from a directory on disk and falls back to the app's packaged Resources
 * whenever the directory, the name or the value is missing. setResPath is the entry point: it
 * parses every values XML file into valueResCache and records which drawable and color files
 * exist, in density-priority order. The getters turn an R id into an "@type/name" string by
 * reflection, check the caches, then parse drawable or color XML, decode a bitmap, or ask
 * Resources. The set* helpers take strings such as "@color/x", "value:#FF0000" or a bare name and
 * apply the result to views. All state lives in one singleton whose mContext must be set through
 * getInstance before any getter runs; recycle empties the caches.
 */
package com.zenteza.crbtcool.ui.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.globalLibrary.util.ReferenceCache;
import com.zenteza.crbtcool.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResManager {
    /**
     * Passed as pLocation to setPadding to choose which of the four padding sides is replaced.
     */
    public static final int LOCATION_LEFT = 0;
    public static final int LOCATION_TOP = 1;
    public static final int LOCATION_RIGHT = 2;
    public static final int LOCATION_BOTTOM = 3;

    //非xml文件的文件名正则表达式
    private static final Pattern DRAWABLE_TYPE = Pattern.compile("([xhmldpi]*)/[^/]+$");


    //单例
    private static final ResManager ourInstance = new ResManager();
    //要解析的资源文件的目录的路径
    private String resPath;


    //与资源文件的R值的前缀
    private final Map<Class, String> resNamePreCache = new HashMap<Class, String>();
    //R值缓存
    private final Map<String, Integer> RVlaueCache = new HashMap<String, Integer>();

    /**
     * Directory path to the files it holds; LinkedHashMap keeps insertion order, which
     * getDrawableFile relies on as its search order.
     */
    private final Map<String, List<String>> resFileListMap = new LinkedHashMap<String, List<String>>();

    //保存生成的values资源
    private final Map<String, Object> valueResCache = new HashMap<String, Object>();

    //保存根据R值获取的图片等资源
    private final ReferenceCache<String, Object> resCache = new ReferenceCache<String, Object>(70);
    //保存xml文件的信息，该信息不是xml元文件
    private final ReferenceCache<String, Object> xmlInfoCache = new ReferenceCache<String, Object>(70);
    //便捷查找drawable的文件名
    private final ReferenceCache<String, String> drawableFilePathMapping = new ReferenceCache<String, String>();

    //R值到资源名的缓存
    private final SparseArray<String> resNameCache = new SparseArray<String>();

    //资源的目录及目录下的文件的缓存
    private List<String> allResFileList = new ArrayList<String>();
    /**
     * Application context kept by getInstance; every Resources fallback dereferences it.
     */
    private Context mContext;


    /**
     * Registers the five R classes whose ids this manager can translate back to names.
     */
    private ResManager() {
        resNamePreCache.put(R.drawable.class, "@drawable/");
        resNamePreCache.put(R.string.class, "@string/");
        resNamePreCache.put(R.color.class, "@color/");
        resNamePreCache.put(R.array.class, "@array/");
        resNamePreCache.put(R.dimen.class, "@dimen/");
    }


    /**
     * 创建ClipDrawable。
     */
    private ClipDrawable createClipDrawable(File file, XmlPullParser parser) {
        String cacheName = getXMLFileCacheName(file);
        Object xmlObj = getXmlInfoFromCache(cacheName);
        ClipDrawableXMLInfo xmlInfo = null;

        if (xmlObj instanceof ClipDrawableXMLInfo) {
            xmlInfo = (ClipDrawableXMLInfo) xmlObj;
        }

        if (xmlInfo == null) {
            xmlInfo = new ClipDrawableXMLInfo();
            xmlInfo.drawable = (parser.getAttributeValue(null, "drawable"));
            // An absent or unknown gravity becomes left and an absent or unknown orientation
            // becomes horizontal; see ClipDrawableXMLInfo.
            xmlInfo.setGravity(parser.getAttributeValue(null, "gravity"));
            xmlInfo.setClipOrientation(parser.getAttributeValue(null, "clipOrientation"));
            xmlInfoCache.cacheReference(cacheName, xmlInfo);
        }

        // Resolved through getDrawable(String), so the attribute may be "@drawable/x", "@color/x",
        // "#RRGGBB" or a bare name.
        Drawable drawable = getDrawable(xmlInfo.drawable);
        ClipDrawable cDrawable = null;

        if (drawable != null) {
            cDrawable = new ClipDrawable(drawable, xmlInfo.gravity, xmlInfo.clipOrientation);
        }
        return cDrawable;
    }


    /**
     * 创建color selector
     *
     * @param file
     * @return
     */
    private ColorStateList createColorStateListFromXML(File file) {
        String cacheName = getXMLFileCacheName(file);
        Object xmlObj = getXmlInfoFromCache(cacheName);
        ColorStateListXMLInfo xmlInfo = null;
        if (xmlObj instanceof ColorStateListXMLInfo) {
            xmlInfo = (ColorStateListXMLInfo) xmlObj;
        }

        // A cached description skips the file entirely; a missing file or a directory leaves
        // xmlInfo null.
        if (xmlInfo == null && file.exists() && file.isFile()) {
            InputStream inputStream = null;
            try {

                inputStream = new FileInputStream(file);
                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();

                xmlFactoryObject.setNamespaceAware(true);
                XmlPullParser xmlparser = xmlFactoryObject.newPullParser();
                xmlparser.setInput(inputStream, "UTF-8");
                int event = xmlparser.getEventType();
                String tagName;
                // Keys are the running item index 0, 1, 2..., so valueAt(i) stays parallel to
                // colorCache.get(i) when the arrays are built.
                SparseArray<int[]> stateCache = new SparseArray<int[]>();
                List<Integer> colorCache = new ArrayList<Integer>();
                List<Integer> stateList = null;
                int colorKey = 0;

                while (event != XmlPullParser.END_DOCUMENT) {
                    tagName = xmlparser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if ("item".equals(tagName)) {
                                // Reset per item, so an item without a color attribute contributes
                                // 0.
                                colorKey = 0;
                                stateList = new ArrayList<Integer>();

                                int attC = xmlparser.getAttributeCount();
                                for (int i = 0; i < attC; i++) {
                                    String attrN = xmlparser.getAttributeName(i);
                                    String attrv = xmlparser.getAttributeValue(i);
                                    if ("color".equals(attrN)) {
                                        // Goes through getColor(String), so "#RRGGBB", "#AARRGGBB"
                                        // and "@color/x" references all work; a failed parse
                                        // stores the -0x7fffffff sentinel as the color.
                                        colorKey = getColor(attrv);
                                    } else if (attrN.startsWith("state")) {//state 情况
                                        // A state set to anything but "true" is stored negated;
                                        // ColorStateList reads a negative attribute id as "this
                                        // state must be off".
                                        int state = "true".equals(attrv) ? getState(attrN) : getState(attrN) * -1;
                                        stateList.add(state);
                                    }
                                }

                                int[] stateValue = new int[stateList.size()];
                                for (int i = 0, l = stateList.size(); i < l; i++) {
                                    stateValue[i] = stateList.get(i);
                                }
                                // Using the current size as the key appends the entry.
                                stateCache.put(stateCache.size(), stateValue);
                                colorCache.add(colorKey);
                            }
                            break;
                    }
                    event = xmlparser.next();
                }

                // No <item> elements leaves xmlInfo null, so nothing is cached and the method
                // returns null.
                if (stateCache.size() > 0) {
                    int[] colors = new int[stateCache.size()];
                    int[][] states = new int[colors.length][];
                    for (int i = 0, l = stateCache.size(); i < l; i++) {
                        colors[i] = colorCache.get(i);
                        states[i] = stateCache.valueAt(i);
                    }

                    xmlInfo = new ColorStateListXMLInfo();
                    xmlInfo.color = colors;
                    xmlInfo.state = states;
                    xmlInfoCache.cacheReference(cacheName, xmlInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A new ColorStateList is built from the cached arrays on every call.
        return xmlInfo != null ? new ColorStateList(xmlInfo.state, xmlInfo.color) : null;
    }

    /**
     * Walks the whole document and hands the parser to a builder chosen by tag name. The selector,
     * level-list and layer-list builders consume events up to their own closing tag, and the outer
     * loop then continues to the end of the document. If the document has several matching tags,
     * the drawable from the last builder call is kept. Returns null when no known tag appears or
     * when parsing throws.
     */
    private Drawable createDrawableFromXML(String filePath) {
        FileInputStream fileInputStream = null;
        XmlPullParser xmlparser = null;
        Drawable drawable = null;
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            xmlparser = xmlFactoryObject.newPullParser();
            File file = new File(filePath);
            fileInputStream = new FileInputStream(file);
            xmlparser.setInput(fileInputStream, "UTF-8");
            int event = xmlparser.getEventType();
            String tagName;
            while (event != XmlPullParser.END_DOCUMENT) {
                tagName = xmlparser.getName();
                // getName is null for text events and set for both start and end tags, so an end
                // tag with one of these names also reaches the dispatch.
                if ("selector".equals(tagName)) {//color或图片区分
                    drawable = createStateListDrawableFromXML(file, xmlparser);
                } else if ("level-list".equals(tagName)) {
                    drawable = createLevelListDrawableFromXML(file, xmlparser);
                } else if ("layer-list".equals(tagName)) {
                    drawable = createLayerDrawable(file, xmlparser);
                } else if ("clip".equals(tagName)) {
                    drawable = createClipDrawable(file, xmlparser);
                }
                event = xmlparser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return drawable;
    }

    /**
     * 创建LayerDrawable。
     */
    private LayerDrawable createLayerDrawable(File file, XmlPullParser xmlparser) {
        String cacheName = getXMLFileCacheName(file);
        Object xmlObj = getXmlInfoFromCache(cacheName);
        LayerDrawableXMLInfo xmlInfo = null;

        if (xmlObj instanceof LayerDrawableXMLInfo) {
            xmlInfo = (LayerDrawableXMLInfo) xmlObj;
        }

        if (xmlInfo == null) {
            List<String> drawableList = new ArrayList<String>();
            Map<String, int[]> layerInsertMap = new HashMap<String, int[]>();
            Map<String, Integer> idMap = new HashMap<String, Integer>();

            String drawable = null;
            int id = 0, left = 0, top = 0, right = 0, bottom = 0;
            try {
                int event = xmlparser.getEventType();
                String tagName;

                while (true) {
                    tagName = xmlparser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if ("item".equals(tagName)) {
                                drawable = null;
                                // Per-item state is reset at every <item> start so values do not
                                // leak from the previous item.
                                left = top = right = bottom = id = 0;

                                int attC = xmlparser.getAttributeCount();
                                String attrN, attrv;
                                for (int i = 0; i < attC; i++) {
                                    attrN = xmlparser.getAttributeName(i);
                                    attrv = xmlparser.getAttributeValue(i);

                                    if ("drawable".equalsIgnoreCase(attrN)) {
                                        drawable = attrv;
                                    } else if ("id".equals(attrN)) {
                                        id = getRValueFromString(attrv);
                                    } else if ("top".equals(attrN)) {
                                        top = getPxSizFromString(mContext, attrv);
                                    } else if ("right".equals(attrN)) {
                                        right = getPxSizFromString(mContext, attrv);
                                    } else if ("bottom".equals(attrN)) {
                                        bottom = getPxSizFromString(mContext, attrv);
                                    } else if ("left".equals(attrN)) {
                                        left = getPxSizFromString(mContext, attrv);
                                    }
                                }
                                // Only leaves the switch; the parser still advances at the bottom
                                // of the loop.
                                break;
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Items are recorded on their end tag, and only when a drawable
                            // attribute was seen; an item without one adds no layer.
                            if ("item".equals(tagName) && drawable != null) {
                                drawableList.add(drawable);
                                // Only ids greater than 0 are recorded; an unresolved "@id/..."
                                // yields 0 and leaves the layer without an id.
                                if (id > 0) {
                                    idMap.put(drawable, id);
                                }
                                layerInsertMap.put(drawable, new int[]{left, top, right, bottom});
                                break;
                            }

                            // An empty layer-list produces no description, so xmlInfo stays null
                            // and the method returns null.
                            if ("layer-list".equals(tagName) && !drawableList.isEmpty()) {
                                xmlInfo = new LayerDrawableXMLInfo();
                                xmlInfo.drawableList = drawableList;
                                xmlInfo.idMap = idMap;
                                xmlInfo.layerInsertMap = layerInsertMap;
                                xmlInfoCache.cacheReference(cacheName, xmlInfo);
                                break;
                            }
                            break;
                    }

                    event = xmlparser.next();
                    // tagName still holds the name of the event just handled, so the loop stops
                    // right after processing the closing </layer-list>, or at the end of the
                    // document.
                    if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && "layer-list".equals(tagName))) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LayerDrawable layerDrawable = null;
        if (xmlInfo != null) {
            // Layer i is drawableList.get(i); a name that getDrawable cannot resolve leaves a null
            // slot in the array.
            Drawable[] drawables = new Drawable[xmlInfo.drawableList.size()];
            for (int i = 0, l = xmlInfo.drawableList.size(); i < l; i++) {
                drawables[i] = getDrawable(xmlInfo.drawableList.get(i));
            }
            layerDrawable = new LayerDrawable(drawables);

            for (int i = 0, l = xmlInfo.drawableList.size(); i < l; i++) {
                String preName = xmlInfo.drawableList.get(i);
                if (xmlInfo.idMap.containsKey(preName)) {
                    layerDrawable.setId(i, xmlInfo.idMap.get(preName));
                }

                int[] temp = xmlInfo.layerInsertMap.get(preName);
                // The array was stored as {left, top, right, bottom}, the same order setLayerInset
                // takes.
                layerDrawable.setLayerInset(i, temp[0], temp[1], temp[2], temp[3]);
            }
        }

        return layerDrawable;
    }

    /**
     * 创建LevelListDrawable。
     */
    private LevelListDrawable createLevelListDrawableFromXML(File file, XmlPullParser xmlparser) {
        LevelListDrawable levelListDrawable = new LevelListDrawable();
        String cacheName = getXMLFileCacheName(file);
        Object xmlObj = getXmlInfoFromCache(cacheName);
        LevelListDrawableXMLInfo xmlInfo = null;

        if (xmlObj instanceof LevelListDrawableXMLInfo) {
            xmlInfo = (LevelListDrawableXMLInfo) xmlObj;
        }

        if (xmlInfo == null) {
            xmlInfo = new LevelListDrawableXMLInfo();
            String tagName, attrN, attrv, drawable = null;
            // hight and low start at Integer.MIN_VALUE as a "not yet set" marker, which the
            // copy-across checks below depend on.
            int event, attC, hight = Integer.MIN_VALUE, low = Integer.MIN_VALUE;
            try {
                while (true) {
                    event = xmlparser.getEventType();
                    tagName = xmlparser.getName();

                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if ("item".equals(tagName)) {
                                attC = xmlparser.getAttributeCount();

                                for (int i = 0; i < attC; i++) {
                                    attrN = xmlparser.getAttributeName(i);
                                    attrv = xmlparser.getAttributeValue(i);

                                    if ("drawable".equals(attrN)) {
                                        drawable = attrv;
                                    } else if ("maxLevel".equals(attrN)) {
                                        // Integer.valueOf throws on a non-numeric level; the catch
                                        // below stops parsing, but items recorded so far are still
                                        // cached.
                                        hight = Integer.valueOf(attrv);
                                        if (low == Integer.MIN_VALUE) {
                                            low = hight;
                                        }
                                    } else if ("minLevel".equals(attrN)) {
                                        low = Integer.valueOf(attrv);
                                        if (hight == Integer.MIN_VALUE) {
                                            hight = low;
                                        }
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if ("item".equals(tagName) && drawable != null) {
                                xmlInfo.drawable.add(drawable);
                                xmlInfo.hight.add(hight);
                                xmlInfo.low.add(low);
                                // Bounds are reset after each item so the next item's one-sided
                                // check sees MIN_VALUE again.
                                hight = low = Integer.MIN_VALUE;
                            }
                            break;
                    }

                    event = xmlparser.next();
                    if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && "level-list".equals(tagName))) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cached even when parsing stopped early or found no items, so the same file is not
            // reparsed; an empty description gives an empty LevelListDrawable.
            xmlInfoCache.cacheReference(cacheName, xmlInfo);
        }

        if (xmlInfo != null) {
            for (int i = 0, l = xmlInfo.drawable.size(); i < l; i++) {
                // LevelListDrawable.addLevel takes the low bound first, then the high bound.
                levelListDrawable.addLevel(xmlInfo.low.get(i), xmlInfo.hight.get(i), getDrawable(xmlInfo.drawable.get(i)));
            }
        }

        return levelListDrawable;
    }


    /**
     * Expects the parser on the <selector> start tag. Each item stores its drawable reference with
     * a "drawable@" or "color@" prefix, so the build step knows whether to resolve a drawable or
     * create a ColorDrawable; a nested <color> tag with a color attribute sets the color form too.
     * States are stored positive when "true" and negated otherwise, and state names that getState
     * does not know are dropped. Items stay in file order because StateListDrawable picks the
     * first entry whose states match.
     */
    private StateListDrawable createStateListDrawableFromXML(File file, XmlPullParser xmlparser) {
        StateListDrawable stateDrawable = new StateListDrawable();
        String cacheName = getXMLFileCacheName(file);
        Object xmlObj = getXmlInfoFromCache(cacheName);
        StateListDrawableXMLInfo xmlInfo = null;

        if (xmlObj instanceof StateListDrawableXMLInfo) {
            xmlInfo = (StateListDrawableXMLInfo) xmlObj;
        }

        if (xmlInfo == null) {
            xmlInfo = new StateListDrawableXMLInfo();
            int event;
            String tagName;
            String attrN, attrv, drawable = null;
            List<Integer> states = new ArrayList<Integer>();
            try {
                do {
                    event = xmlparser.getEventType();
                    tagName = xmlparser.getName();

                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if ("item".equals(tagName)) {
                                int attC = xmlparser.getAttributeCount();
                                for (int i = 0; i < attC; i++) {
                                    attrN = xmlparser.getAttributeName(i);
                                    attrv = xmlparser.getAttributeValue(i);

                                    if ("drawable".equalsIgnoreCase(attrN)) {
                                        // Both "drawable" and "Drawable" attribute names are
                                        // accepted here, since the comparison ignores case.
                                        drawable = "drawable@" + attrv;
                                    } else if ("color".equals(attrN)) {
                                        drawable = "color@" + attrv;
                                    } else if (attrN.startsWith("state")) {//state 情况
                                        int statV = getState(attrN);
                                        if (statV != 0) {
                                            states.add("true".equals(attrv) ? statV : statV * -1);
                                        }
                                    }
                                }
                            } else if ("color".equals(tagName)) {
                                drawable = "color@" + xmlparser.getAttributeValue(null, "color");
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // An item is recorded on its end tag; states.clear() afterwards gives
                            // the next item an empty state set.
                            if ("item".equals(tagName) && drawable != null) {
                                Integer[] stateTemp = new Integer[states.size()];
                                for (int i = 0, l = states.size(); i < l; i++) {
                                    stateTemp[i] = states.get(i);
                                }
                                xmlInfo.drawables.add(drawable);
                                xmlInfo.states.add(stateTemp);
                                states.clear();
                            }
                            break;
                    }

                    // The return value is not needed because the loop reads the event again with
                    // getEventType at the top.
                    xmlparser.next();
                } while (event != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || !"selector".equals(tagName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cached even if parsing threw part way, so only the items read before the error take
            // effect on later calls.
            xmlInfoCache.cacheReference(cacheName, xmlInfo);
        }

        if (xmlInfo != null) {
            for (int i = 0, sum = xmlInfo.drawables.size(); i < sum; i++) {
                Integer[] statesT = xmlInfo.states.get(i);
                int[] newStates = new int[statesT.length];
                for (int j = 0, l = statesT.length; j < l; j++) {
                    newStates[j] = statesT[j];
                }

                Drawable drawable = null;
                String tempName = xmlInfo.drawables.get(i);
                if (tempName.startsWith("drawable@")) {
                    // substring(9) removes the nine characters of "drawable@"; substring(6) below
                    // removes "color@".
                    drawable = getDrawable(tempName.substring(9));
                } else if (tempName.startsWith("color@")) {
                    drawable = new ColorDrawable(getColor(tempName.substring(6)));
                }

                stateDrawable.addState(newStates, drawable);
            }
        }
        return stateDrawable;
    }

    /**
     * 解析资源文件
     */
    private void getAllValuesRes() {
        recycle();
        valuesParserFromDir(resPath + "/values");
        valuesParserFromDir(resPath + "/values-xhdpi");
        valuesParserFromDir(resPath + "/values-hdpi");
        valuesParserFromDir(resPath + "/values-mdpi");
        valuesParserFromDir(resPath + "/values-ldpi");

    }

    /**
     * 获取加载bitmap的预选项
     *
     * @param context
     * @param resPathName
     * @return
     */
    private BitmapFactory.Options getBitmapOption(Context context, String resPathName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // 设置颜色格式，默认ARGB_8888，ARGB_4444,ARGB_565,ALPHA_8
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // 以下两项均设为true
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // 默认按mdpi密度解码
        opts.inDensity = 160;
        // 取得图片适配手机密度，会根据此项，inDensity和手机密度放大或缩小
        opts.inTargetDensity = PhoneUtil.getInstance(context).getScreenInfo().densityDpi;


        //根据资源目录的密度类型设置inDensity
        if (!TextUtils.isEmpty(resPathName)) {
            // See DRAWABLE_TYPE; an empty group matches none of the branches, so inDensity stays
            // 160.
            Matcher matcher = DRAWABLE_TYPE.matcher(resPathName);
            if (matcher.find()) {
                String resType = matcher.group(1);
                if ("hdpi".equalsIgnoreCase(resType)) {
                    opts.inDensity = 240;
                } else if ("mdpi".equalsIgnoreCase(resType)) {
                    opts.inDensity = 160;
                } else if ("ldpi".equalsIgnoreCase(resType)) {
                    opts.inDensity = 120;
                } else if ("xhdpi".equalsIgnoreCase(resType)) {
                    opts.inDensity = 320;
                }
            }
        }

        return opts;
    }

    /**
     * Returns pixels. The number may be a decimal and the unit is whatever follows it: "dp" or
     * "dip" uses density, "px" is taken as is, and anything else, including no unit, is treated as
     * sp. For example, "12.5dp" on a 2.0 density screen gives 25.0, and "16" gives 16 times the
     * scaled density. A null or empty string, or one with no digits, returns 0.
     */
    private float getDimenFromStr(String dimenStr) {
        float dimen = 0;
        if (!TextUtils.isEmpty(dimenStr)) {
            Pattern dimenPat =
                    Pattern.compile("(\\d*\\.?\\d+)(\\S*)");
            Matcher matcher = dimenPat.matcher(dimenStr);
            if (matcher.find()) {
                dimen = Float.valueOf(matcher.group(1));
                String dType = matcher.group(2);
                // 未指明dp/dip/px时按sp处理
                int dimenType = TypedValue.COMPLEX_UNIT_SP;
                if ("dp".equals(dType) || "dip".equals(dType)) {
                    dimenType = TypedValue.COMPLEX_UNIT_DIP;
                } else if ("px".equals(dType)) {
                    dimenType = TypedValue.COMPLEX_UNIT_PX;
                }
                // mContext must already be set by getInstance, otherwise this line throws.
                dimen = TypedValue.applyDimension(dimenType, dimen, mContext.getResources().getDisplayMetrics());
            }
        }
        return dimen;
    }

    /**
     * Used for names that getDrawable(String) cannot turn into a color. When the name is a field
     * of the R class, the work goes to getDrawable(int), which has its own skin lookup. Otherwise
     * the file comes from getDrawableFile: XML is parsed, .9.png becomes a NinePatchDrawable if
     * the bitmap carries a chunk, and other images become a BitmapDrawable. Decoded bitmaps are
     * reused through resCache under "<directory>.<name>". Any exception returns null.
     */
    private Drawable getDrawableByXMLName(String resName) {
        Drawable drawable = null;
        try {
            int value = getRValueFromString(resName);
            if (value == 0) {
                String resPathName = getDrawableFile(resName);
                if (!TextUtils.isEmpty(resPathName)) {
                    File file = new File(resPathName);
                    String cacheName;
                    if (file.exists() && file.isFile()) {
                        cacheName = file.getParentFile().getName() + "." + resName;
                        // A recycled bitmap cannot be drawn, so it is removed and decoded again
                        // below.
                        Object resObj = resCache.isCache(cacheName) ? resCache.getReference(cacheName) : null;
                        Bitmap bitmap = null;
                        if (resObj instanceof Bitmap) {
                            bitmap = (Bitmap) resObj;
                            if (bitmap.isRecycled()) {
                                resCache.removeReference(cacheName);
                                bitmap = null;
                            }
                        }

                        if (resPathName.endsWith("xml")) {
                            drawable = createDrawableFromXML(resPathName);
                        } else if (resPathName.endsWith(".9.png")) {
                            FileInputStream fis = new FileInputStream(resPathName);

                            if (bitmap == null) {
                                // The bitmap is cached before the chunk check, so a later call
                                // reuses it whichever drawable type it produces.
                                bitmap = BitmapFactory.decodeStream(fis, new Rect(), getBitmapOption(mContext, resPathName));
                                resCache.cacheReference(cacheName, bitmap);
                            }
                            byte[] chunk = bitmap.getNinePatchChunk();
                            if (chunk == null) {
                                drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                            } else {
                                drawable = new NinePatchDrawable(bitmap, chunk, new Rect(), "");
                            }
                            fis.close();
                        } else {
                            if (bitmap == null) {
                                FileInputStream fis = new FileInputStream(resPathName);
                                bitmap = BitmapFactory.decodeStream(fis, new Rect(), getBitmapOption(mContext, resPathName));
                                fis.close();
                            }
                            drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                            resCache.cacheReference(cacheName, bitmap);
                        }
                    }
                }
            } else {
                drawable = getDrawable(value);
            }
            if (drawable != null) {
                // Bounds are set to the intrinsic size so the drawable can be drawn without a
                // layout pass, for example as a compound drawable.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    private String getDrawableFile(String name) {
        String filePath = null;

        if (!TextUtils.isEmpty(name)) {
            if (drawableFilePathMapping.isCache(name)) {
                filePath = drawableFilePathMapping.getReference(name);
            } else {
                int lastindex = name.lastIndexOf("/");
                if (lastindex != -1) {
                    String fileName = name.substring(lastindex + 1);
                    String names[] = new String[]{fileName + ".png", fileName + ".9.png", fileName + ".jpg", fileName + ".xml"};
                    for (String n : names) {
                        for (List<String> list : resFileListMap.values()) {
                            for (String s : list) {
                                if (s.endsWith("/" + n)) {
                                    filePath = s;
                                    drawableFilePathMapping.cacheReference(name, s);
                                    break;
                                }
                            }
                            if (!TextUtils.isEmpty(filePath)) {
                                break;
                            }
                        }
                        if (!TextUtils.isEmpty(filePath)) {
                            break;
                        }
                    }


                }
            }
        }
        return filePath;
    }

    /**
     * Only the first non-null context is kept, stored as its application context; later calls
     * return the same instance with that context unchanged.
     */
    public static ResManager getInstance(Context context) {
        if (ourInstance.mContext == null && context != null) {
            ourInstance.mContext = context.getApplicationContext();
        }
        return ourInstance;
    }

    /**
     * 从字符串sizeStr中解析出像素尺寸，如果sizeStr不规范，返回0
     */
    public static int getPxSizFromString(Context context, String sizeStr) {
        if (!TextUtils.isEmpty(sizeStr)) {
            Pattern numberPat = Pattern.compile("(\\d+)(\\D*)");
            Matcher matcher = numberPat.matcher(sizeStr);

            int size = 0;
            if (matcher.find()) {
                size = Integer.valueOf(matcher.group(1));
                String dType = matcher.group(2);
                if (TextUtils.isEmpty(dType)) {
                    return size;
                }
                if ("dp".equals(dType) || "dip".endsWith(dType)) {
                    return PhoneUtil.getInstance(context).dp2px(size);
                }
            }
        }
        return 0;
    }

    /**
     * 从"@android/abc"与"@cc/def"字符串中获取其对应的R值，需要R类中有相应的字段。
     */
    private int getRValueFromString(String ref) {
        try {
            if (!TextUtils.isEmpty(ref)) {
                String className;
                if (ref.startsWith("@android")) {
                    className = "android.R";
                } else {
                    className = "com.zenteza.crbtcool.R";
                }

                Pattern refPat = Pattern.compile("([^@:/]+)/(.*)");
                Matcher matcher = refPat.matcher(ref);

                if (matcher.find()) {
                    String attr = matcher.group(1);
                    className = className + "$" + attr;// android.R$array （@android/array/entries  entries  => android.R.array.entries）
                    ref = matcher.group(2);//找出 attr 对应的资源

                    String rn = className + "_" + ref;
                    // Checked before reflection so repeated lookups cost one map access, including
                    // cached misses stored as 0.
                    if (RVlaueCache.containsKey(rn)) {//缓存机制
                        return RVlaueCache.get(rn);
                    }

                    // A class that cannot be loaded throws here, is caught below, and is not
                    // cached, so the same name retries reflection on every call.
                    Class<?> cls = Class.forName(className);
                    Field[] fields = cls.getDeclaredFields();// 获取该类声明的所有属性（包含私有）
                    int value = 0;
                    for (Field field : fields) {
                        if (field.getName().equals(ref)) {
                            value = field.getInt(null);
                            break;
                        }
                    }

                    RVlaueCache.put(rn, value);
                    return value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * For example, prefix "values-hdpi", attr "color" and name="main" give
     * "values-hdpi.@color/main", the same form getResFromCache builds when it looks the value up.
     */
    private String getResCacheName(String prefix, String attr, XmlPullParser xmlparser) {
        return prefix + ".@" + attr + "/" + xmlparser.getAttributeValue(null, "name");
    }

    /**
     * Thresholds follow the standard density buckets: below 160 is ldpi, below 240 mdpi, below 320
     * hdpi, and anything higher, such as 480, is xhdpi. A 213 dpi screen therefore maps to mdpi.
     */
    private String getResDirType() {
        int densityDpi = PhoneUtil.getInstance(mContext).getScreenInfo().densityDpi;
        return densityDpi < 160 ? "ldpi" : densityDpi < 240 ? "mdpi" : densityDpi < 320 ? "hdpi" : "xhdpi";
    }

    /**
     * Returns the device's type and every lower density, highest first; for example "hdpi" gives
     * [hdpi, mdpi, ldpi]. An unknown type returns all four. Higher-density directories are never
     * searched.
     */
    private List<String> getResDirTypeList(String resDirType) {
        List<String> strings = new ArrayList<String>(Arrays.asList("xhdpi", "hdpi", "mdpi", "ldpi"));
        int index = strings.indexOf(resDirType);
        if (index != -1) {
            strings = strings.subList(index, strings.size());
        }
        return strings;
    }

    private File getResFile(String resName) {
        File file = null;

        if (!TextUtils.isEmpty(resName)) {
            String dirType = null;
            if (resName.contains("drawable")) {
                dirType = "drawable";
            } else if (resName.contains("color")) {
                dirType = "color";
            }

            if (!TextUtils.isEmpty(dirType)) {
                String filePath = hasRes(resPath + "/" + dirType + "-" + getResDirType(), resName);
                if (TextUtils.isEmpty(filePath)) {
                    filePath = hasRes(resPath + "/" + dirType, resName);
                }
                if (!TextUtils.isEmpty(filePath)) {
                    file = new File(filePath);
                }
            }
        }

        return file;
    }

    /**
     * A null name from getResName reaches the String overload, which returns null for it.
     */
    private Object getResFromCache(int resId) {
        return getResFromCache(getResName(resId));
    }

    /**
     * 对于Drawable，先找drawable目录的缓存，再找values目录中的；其他类型只找values目录的。
     *
     * @param resName
     * @return
     */
    private Object getResFromCache(String resName) {
        Object objRead = null;

        if (!TextUtils.isEmpty(resName)) {
            String[] prefixes = {"values-" + getResDirType() + "." + resName, "values." + resName,};
            String[] drawPrefixes = {"drawable-" + getResDirType() + "." + resName,
                    "drawable." + resName, "values-" + getResDirType() + "." + resName, "values." + resName,};

            if (resName.startsWith("@drawable")) {
                for (String prefix : drawPrefixes) {
                    if (resCache.isCache(prefix)) {
                        objRead = resCache.getReference(prefix);
                    } else if (valueResCache.containsKey(prefix)) {
                        objRead = valueResCache.get(prefix);
                        break;
                    }
                }
            } else {
                for (String prefix : prefixes) {
                    if (valueResCache.containsKey(prefix)) {
                        objRead = valueResCache.get(prefix);
                        break;
                    } else if (resCache.isCache(prefix)) {
                        objRead = resCache.getReference(prefix);
                    }
                }
            }
        }


        return objRead;
    }

    private String getResName(int value) {
        String resName = null;
        try {

            if (resNameCache.indexOfKey(value) > 0) {
                resName = resNameCache.get(value);
            } else {
                for (Map.Entry<Class, String> entry : resNamePreCache.entrySet()) {
                    Class rCls = entry.getKey();
                    Field[] fields = rCls.getDeclaredFields();
                    for (Field field : fields) {
                        int value0 = field.getInt(null);
                        if (value == value0) {
                            resName = entry.getValue() + field.getName();
                            resNameCache.put(value, resName);
                            break;
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resName;
    }

    /**
     * 将资源的目录，及目录下的文件的path保存起来
     *
     * @param path
     */
    private void getResPathFileList(String path) {
        resFileListMap.clear();

        List<String> dirs = new ArrayList<String>();
        for (String dpi : getResDirTypeList(getResDirType())) {
            dirs.add(path + "/drawable-" + dpi);
        }
        dirs.add(path + "/drawable");

        for (String dpi : getResDirTypeList(getResDirType())) {
            dirs.add(path + "/color-" + dpi);
        }
        dirs.add(path + "/color");
        for (String dir : dirs) {
            resFileListMap.put(dir, FileUtil.listFilePath(dir));
        }

        allResFileList = FileUtil.listFilePath(path);
    }

    /**
     * Maps a selector attribute name to its android.R.attr id; an unknown name returns 0, which
     * the state-list parser then drops.
     */
    private int getState(String stateStr) {
        int state = 0;
        if ("state_pressed".equals(stateStr)) {
            state = android.R.attr.state_pressed;
        } else if ("state_focused".equals(stateStr)) {
            state = android.R.attr.state_focused;
        } else if ("state_hovered".equals(stateStr)) {
            state = android.R.attr.state_hovered;
        } else if ("state_selected".equals(stateStr)) {
            state = android.R.attr.state_selected;
        } else if ("state_checkable".equals(stateStr)) {
            state = android.R.attr.state_checkable;
        } else if ("state_checked".equals(stateStr)) {
            state = android.R.attr.state_checked;
        } else if ("state_enabled".equals(stateStr)) {
            state = android.R.attr.state_enabled;
        } else if ("state_activated".equals(stateStr)) {
            state = android.R.attr.state_activated;
        } else if ("state_window_focused".equals(stateStr)) {
            state = android.R.attr.state_window_focused;
        }
        return state;
    }

    /**
     * Including the directory keeps same-named files apart; for example drawable-hdpi/bg.xml is
     * cached as "drawable-hdpi.bg.xml".
     */
    private String getXMLFileCacheName(File file) {
        return file.getParentFile().getName() + "." + file.getName();
    }

    private Object getXmlInfoFromCache(String cacheName) {
        return xmlInfoCache.isCache(cacheName) ? xmlInfoCache.getReference(cacheName) : null;
    }

    /**
     * Takes the last path segment of resName and returns the first path in allResFileList that
     * starts with dir + "/" + segment. This is a prefix match, so "text" matches text.xml and can
     * also match text_dark.xml if that file is listed first. Returns null on no match.
     */
    private String hasRes(String dir, String resName) {
        String resPath = null;
        String name = resName.split("/")[resName.split("/").length - 1];
        String filePath = dir + "/" + name;

        for (String fl : allResFileList) {
            if (fl.startsWith(filePath)) {
                resPath = fl;
                break;
            }
        }

        return resPath;
    }

    /**
     * Checks the file system on every call, so a skin directory deleted at runtime sends later
     * getters to Resources.
     */
    private boolean isResPath() {
        boolean isPath = false;

        if (!TextUtils.isEmpty(resPath)) {
            File resPathF = new File(resPath);
            if (resPathF.exists() && resPathF.isDirectory()) {
                isPath = true;
            }
        }

        return isPath;
    }

    /**
     * Walks the view tree recursively so that every TextView under a ViewGroup gets the color. The
     * -0x7fffffff sentinel, null, and any type other than Integer or ColorStateList leave the text
     * colors unchanged.
     */
    private void setTextColor(View view, Object color) {
        if (view == null) {
            return;
        }

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (color instanceof Integer) {
                int cInt = (Integer) color;
                if (cInt != -0x7fffffff) {
                    textView.setTextColor(cInt);
                }
            } else if (color instanceof ColorStateList) {
                textView.setTextColor((ColorStateList) color);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0, l = viewGroup.getChildCount(); i < l; i++) {
                setTextColor(viewGroup.getChildAt(i), color);
            }
        }
    }

    /**
     * The size is applied in pixels because getDimension and getDimenFromStr already return pixel
     * values; views other than TextView or ViewGroup are ignored.
     */
    private void setTextSize(View view, float dimen) {
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
        } else if (view instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) view;
            for (int i = 0, l = vGroup.getChildCount(); i < l; i++) {
                setTextSize(vGroup.getChildAt(i), dimen);
            }
        }
    }

    private void valuesParse(String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {

            InputStream inputStream = null;
            String prefix = file.getParentFile().getName();
            try {
                inputStream = new FileInputStream(file);
                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();

                xmlFactoryObject.setNamespaceAware(true);
                XmlPullParser xmlparser = xmlFactoryObject.newPullParser();
                xmlparser.setInput(inputStream, "UTF-8");
                int event = xmlparser.getEventType();
                String tagName;
                List<String> list = new ArrayList<String>();
                String arrayKey = null;//only for string array
                boolean beginArrayItem = false;//only for string array

                while (event != XmlPullParser.END_DOCUMENT) {
                    tagName = xmlparser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if ("string".equals(tagName)) {
                                String key = getResCacheName(prefix, "string", xmlparser);
                                String value = xmlparser.nextText();
                                valueResCache.put(key, value);
                                // A string outside an array also ends any open array, so items
                                // that follow it are ignored until the next <array>.
                                beginArrayItem = false;
                            } else if ("array".equals(tagName)) {
                                arrayKey = getResCacheName(prefix, "array", xmlparser);
                                // One list is reused across arrays; toArray below copies it into a
                                // new String[], so clearing it does not change arrays already
                                // cached.
                                list.clear();
                                beginArrayItem = true;
                            } else if ("item".equals(tagName)) {
                                if (beginArrayItem) {
                                    list.add(xmlparser.nextText());
                                }
                            } else if ("color".equals(tagName)) {
                                String key = getResCacheName(prefix, "color", xmlparser);
                                Integer color = getColor(xmlparser.nextText());
                                valueResCache.put(key, color);
                            } else if ("drawable".equals(tagName)) {
                                String key = getResCacheName(prefix, "drawable", xmlparser);
                                ColorDrawable color = new ColorDrawable(getColor(xmlparser.nextText()));
                                valueResCache.put(key, color);
                            } else if ("dimen".equals(tagName)) {
                                String key = getResCacheName(prefix, "dimen", xmlparser);
                                float dimen = getDimenFromStr(xmlparser.nextText());
                                valueResCache.put(key, dimen);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if ("array".equals(tagName) && beginArrayItem) {
                                String[] st = new String[list.size()];
                                valueResCache.put(arrayKey, list.toArray(st));
                                beginArrayItem = false;
                            }
                            break;
                    }
                    event = xmlparser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Parses every file whose name ends in "xml"; a directory that does not exist is skipped.
     * File.listFiles returns no guaranteed order, which matters for references between values
     * files.
     */
    private void valuesParserFromDir(String dirPath) {
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            for (File xml : dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith("xml");
                }
            })) {
                valuesParse(xml.getPath());
            }
        }
    }

    /**
     * Falls back to Resources when the id has no registered name, when there is no skin directory,
     * or when the skin has no Integer for the name. Any exception, such as a
     * Resources.NotFoundException, returns the -0x7fffffff sentinel.
     */
    public int getColor(int resid) {
        int color = -0x7fffffff;
        try {
            String resName = getResName(resid);

            if (TextUtils.isEmpty(resName)) {
                color = mContext.getResources().getColor(resid);
            } else if (!isResPath()) {
                color = mContext.getResources().getColor(resid);
            } else {
                Object obj = getResFromCache(resid);
                if (obj instanceof Integer) {
                    color =
                            (Integer) obj;
                } else {
                    color = mContext.getResources().getColor(resid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            color = -0x7fffffff;
        }
        return color;
    }

    /**
     * @param color 格式：#AARRGGBB、#RRGGBB、@resName
     * @return -0x7fffffff if parsing fails or fails to resolve color value, else the color value .
     */
    public Integer getColor(String color) {
        Integer intColor = -0x7fffffff;
        try {
            if (!TextUtils.isEmpty(color)) {
                if (color.startsWith("#")) {
                    color = color.substring(1);
                    if (color.length() == 6) {
                        color = "FF" + color;
                    }
                    intColor = Long.valueOf(color, 16).intValue();
                } else if (color.startsWith("@")) {
                    Object obj = getResFromCache(color);
                    if (obj instanceof Integer) {
                        intColor = (Integer) obj;
                    } else if (getRValueFromString(color) != 0) {
                        // The R lookup runs again here; the repeat is served from RVlaueCache.
                        intColor = mContext.getResources().getColor(getRValueFromString(color));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intColor;
    }

    /**
     * With a skin directory and a registered name, the selector XML is read from the color or
     * drawable directory found by getResFile. A file that is missing or yields no items falls back
     * to Resources. Exceptions return null.
     */
    public ColorStateList getColorStateList(int resid) {
        ColorStateList stateList = null;
        try {
            String resName = getResName(resid);

            if (isResPath() && !TextUtils.isEmpty(resName)) {
                File resFile = getResFile(resName);
                if (resFile == null) {
                    stateList = mContext.getResources().getColorStateList(resid);
                } else {
                    stateList = createColorStateListFromXML(resFile);
                    if (stateList == null) {
                        stateList = mContext.getResources().getColorStateList(resid);
                    }
                }
            } else {
                stateList = mContext.getResources().getColorStateList(resid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stateList;
    }

    /**
     * A skin file wins; otherwise the name must be an R field, and the int overload repeats the
     * skin check for it. Returns null when neither applies.
     */
    public ColorStateList getColorStateList(String resName) {
        ColorStateList stateList = null;

        try {
            if (!TextUtils.isEmpty(resName)) {
                File resFile = getResFile(resName);
                if (resFile != null && resFile.exists()) {
                    stateList = createColorStateListFromXML(resFile);
                } else {
                    if (getRValueFromString(resName) != 0) {
                        stateList = getColorStateList(getRValueFromString(resName));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return stateList;
    }

    /**
     * Same fallback order as getColor(int), returning pixels. -Float.MAX_VALUE is the failure
     * value, and only Resources.NotFoundException is caught here.
     */
    public float getDimension(int resid) {
        float f = -Float.MAX_VALUE;
        try {

            if (TextUtils.isEmpty(getResName(resid))) {
                f = mContext.getResources().getDimension(resid);
            } else if (!isResPath()) {
                f = mContext.getResources().getDimension(resid);
            } else {
                Object obj = getResFromCache(resid);
                if (obj instanceof Float) {
                    f = (Float) obj;
                } else {
                    f = mContext.getResources().getDimension(resid);
                }
            }


        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
            f = -Float.MAX_VALUE;
        }
        return f;
    }

    /**
     * 返回单位是像素值
     *
     * @param resName 格式：@dimen/xx
     * @return
     */
    public float getDimension(String resName) {
        float f = -Float.MAX_VALUE;
        try {

            if (!TextUtils.isEmpty(resName)) {
                Object obj = getResFromCache(resName);
                if (obj instanceof Float) {
                    f = (Float) obj;
                } else if (getRValueFromString(resName) != 0) {
                    f = getDimension(getRValueFromString(resName));
                }
            }


        } catch (Exception nfe) {
            nfe.printStackTrace();
        }
        return f;
    }

    /**
     * Color names become a ColorDrawable from getColor(int). Other names are looked up as a skin
     * file: XML is parsed, .9.png becomes a NinePatchDrawable when the bitmap carries a chunk, and
     * other images become a BitmapDrawable. A missing skin file, an exception, or a null result
     * all end in Resources.getDrawable(resid). Decoded bitmaps are cached under
     * "<directory>.<name>".
     */
    public Drawable getDrawable(int resid) {
        Drawable drawable = null;
        try {
            String resName = getResName(resid);

            if (!isResPath() || TextUtils.isEmpty(resName)) {
                drawable = mContext.getResources().getDrawable(resid);
            } else {
                if (resName.startsWith("@color")) {
                    // A color id missing from both the skin and Resources gives the -0x7fffffff
                    // sentinel here, drawn as a ColorDrawable of that value.
                    return new ColorDrawable(getColor(resid));
                } else {
                    String cacheName = null;
                    Object obj = getResFromCache(resid);
                    Bitmap b = null;
                    if (obj instanceof Bitmap) {
                        b = (Bitmap) obj;
                        if (b.isRecycled()) {
                            b = null;
                        }
                    }

                    String resPathName = getDrawableFile(resName);
                    if (!TextUtils.isEmpty(resPathName)) {
                        File file = new File(resPathName);
                        if (file.exists() && file.isFile()) {
                            if (resPathName.endsWith("xml")) {
                                drawable = createDrawableFromXML(resPathName);
                            } else {
                                if (resPathName.endsWith(".9.png")) {
                                    FileInputStream fis = new FileInputStream(resPathName);
                                    if (b == null) {
                                        b = BitmapFactory.decodeStream(fis, new Rect(), getBitmapOption(mContext, resPathName));
                                    }
                                    byte[] chunk = b.getNinePatchChunk();
                                    if (chunk == null) {
                                        drawable = new BitmapDrawable(mContext.getResources(), b);
                                    } else {
                                        drawable = new NinePatchDrawable(mContext.getResources(), b, chunk, new Rect(), "");
                                    }
                                    fis.close();
                                } else {
                                    if (b == null) {
                                        FileInputStream fis = new FileInputStream(resPathName);
                                        b = BitmapFactory.decodeStream(fis, new Rect(), getBitmapOption(mContext, resPathName));
                                        fis.close();
                                    }
                                    drawable = new BitmapDrawable(mContext.getResources(), b);
                                }
                                cacheName = file.getParentFile().getName() + "." + resName;
                                resCache.cacheReference(cacheName, b);
                            }
                        } else {
                            drawable = mContext.getResources().getDrawable(resid);
                        }
                    } else {
                        drawable = mContext.getResources().getDrawable(resid);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Last-resort fallback; a missing resource throws from Resources here, outside the try
        // block.
        if (drawable == null) {
            drawable = mContext.getResources().getDrawable(resid);
        }
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    public Drawable getDrawable(String resName) {
        if (resName.startsWith("value:")) {
            resName = resName.substring("value:".length());
        }
        Object ob = null;
        if (resName.startsWith("#")) {
            ob = getColor(resName);
        } else if (resName.startsWith("@")) {
            if (resName.contains("color/")) {
                ob = getColor(resName);
                // getColor returns the -0x7fffffff sentinel when parsing fails, so this equals
                // check is the signal to try a drawable file instead.
                if (ob.equals(-0x7fffffff)) {
                    ob = getDrawableByXMLName(resName);
                }
            } else if (resName.contains("drawable/")) {
                ob = getDrawableByXMLName(resName);
            }
        } else {
            ob = getColor("@color/" + resName);
            if (ob.equals(-0x7fffffff)) {
                ob = getDrawableByXMLName("@color/" + resName);
                if (ob == null) {
                    ob = getDrawableByXMLName("@drawable/" + resName);
                }
            }
        }

        Drawable drawable = null;
        if (ob instanceof Integer) {
            // The sentinel means no color was found, and returns null rather than a drawable of
            // that value.
            if ((Integer) ob != -0x7fffffff) {
                drawable = new ColorDrawable((Integer) ob);
            }
        } else if (ob instanceof Drawable) {
            drawable = (Drawable) ob;
        }

        return drawable;
    }

    /**
     * Skin strings win when a skin directory exists and the name is registered. The result always
     * passes through Html.fromHtml, so markup and entities are reduced to plain text: "&amp;"
     * becomes "&" and "<b>Hi</b>" becomes "Hi".
     */
    public String getString(int resId) {
        String ret = null;
        try {
            String resName = getResName(resId);
            if (TextUtils.isEmpty(resName)) {
                ret = mContext.getResources().getString(resId);
            } else if (!isResPath()) {
                ret = mContext.getResources().getString(resId);
            } else {
                Object obj = getResFromCache(resId);
                if (obj instanceof String) {
                    ret = (String) obj;
                } else {
                    ret = mContext.getResources().getString(resId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Html.fromHtml(ret).toString();
    }


    /**
     * 获取resName的String类型的数据，格式：
     * @drawable/abc
     * @color/abc
     * @string/abc
     *
     * @param resName
     * @return
     */
    public String getString(String resName) {
        String ret = null;
        try {
            if (!TextUtils.isEmpty(resName)) {
                Object obj = getResFromCache(resName);
                if (obj instanceof String) {
                    ret = (String) obj;
                } else {
                    if (getRValueFromString(resName) != 0) {
                        ret = getString(getRValueFromString(resName));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret == null ? null : Html.fromHtml(ret).toString();
    }

    /**
     * Arrays come from the skin only when a values file declared them with an <array> tag;
     * otherwise Resources supplies them. Exceptions return null.
     */
    public String[] getStringArray(int resId) {
        String[] array = null;
        try {
            String resName = getResName(resId);
            if (isResPath() && !TextUtils.isEmpty(resName)) {
                Object obj = getResFromCache(resId);
                if (obj instanceof String[]) {
                    array = (String[]) obj;
                } else {
                    array = mContext.getResources().getStringArray(resId);
                }
            } else {
                array = mContext.getResources().getStringArray(resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Skin arrays win; otherwise an R field goes through the int overload, and any other name
     * returns null.
     */
    public String[] getStringArray(String resName) {
        try {

            if (!TextUtils.isEmpty(resName)) {
                Object obj = getResFromCache(resName);
                if (obj instanceof String[]) {
                    return (String[]) obj;
                } else {
                    if (getRValueFromString(resName) != 0) {
                        return getStringArray(getRValueFromString(resName));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Empties every cache built from a skin directory, so later lookups reparse files.
     * RVlaueCache, allResFileList and the prefix map are kept. System.gc is only a request to the
     * runtime.
     */
    public void recycle() {
        resCache.clearAll();
        valueResCache.clear();
        xmlInfoCache.clearAll();
        resFileListMap.clear();
        resNameCache.clear();
        drawableFilePathMapping.clearAll();
        System.gc();
    }

    /**
     * Turns the text of the clip attributes into the int constants ClipDrawable expects. Gravity
     * names map to android.view.Gravity values and orientations to 1 (horizontal) or 2 (vertical).
     * Matching ignores case but accepts a single name only, so "top|left" is not found and falls
     * back to the default.
     */
    private static class ClipDrawableXMLInfo {
        private static final Map<String, Integer> GRAVITY_MAPPING;
        private static final Map<String, Integer> CLIPORIENTATION_MAPPING;

        static {
            GRAVITY_MAPPING = new HashMap<String, Integer>();
            GRAVITY_MAPPING.put("bottom", 0x50);//80
            GRAVITY_MAPPING.put("center", 0x11);//17
            GRAVITY_MAPPING.put("center_horizontal", 0x01);//1
            GRAVITY_MAPPING.put("center_vertical", 0x10);//16
            GRAVITY_MAPPING.put("clip_horizontal", 0x08);//8
            GRAVITY_MAPPING.put("clip_vertical", 0x80);//128
            GRAVITY_MAPPING.put("end", 0x800005);//8388613
            GRAVITY_MAPPING.put("fill", 0x77);//119
            GRAVITY_MAPPING.put("fill_horizontal", 0x07);//7
            GRAVITY_MAPPING.put("fill_vertical", 0x70);//112
            GRAVITY_MAPPING.put("left", 0x03);//3
            GRAVITY_MAPPING.put("right", 0x05);//5
            GRAVITY_MAPPING.put("start", 0x00800003);//8388611
            GRAVITY_MAPPING.put("top", 0x30);//48

            CLIPORIENTATION_MAPPING = new HashMap<String, Integer>();
            CLIPORIENTATION_MAPPING.put("horizontal", 1);
            CLIPORIENTATION_MAPPING.put("vertical", 2);
        }

        public String drawable;
        public int gravity;
        public int clipOrientation;

        public void setClipOrientation(String orientationName) {
            if (TextUtils.isEmpty(orientationName)) {
                // An empty value defaults to horizontal clipping, the same as an unknown name.
                clipOrientation = 1;
            } else if (CLIPORIENTATION_MAPPING.containsKey(orientationName.toLowerCase())) {
                clipOrientation = CLIPORIENTATION_MAPPING.get(orientationName.toLowerCase());
            } else {
                clipOrientation = 1;
            }
        }

        public void setGravity(String gravityName) {
            if (TextUtils.isEmpty(gravityName)) {
                // An empty value defaults to left gravity, the same as an unknown name.
                gravity = 0x03;
            } else if (GRAVITY_MAPPING.containsKey(gravityName.toLowerCase())) {
                gravity = GRAVITY_MAPPING.get(gravityName.toLowerCase());
            } else {
                gravity = 0x03;
            }
        }
    }

    /**
     * Parallel arrays: state[i] is the state set for color[i], kept in file order.
     */
    private class ColorStateListXMLInfo {
        public int[] color;
        public int[][] state;
    }

    /**
     * drawableList order is layer order; the two maps are keyed by drawable name, not by index.
     */
    private class LayerDrawableXMLInfo {
        public List<String> drawableList;
        public Map<String, int[]> layerInsertMap;
        public Map<String, Integer> idMap;
    }

    /**
     * Three parallel lists, one entry per level: range hight/low and the drawable name.
     */
    private class LevelListDrawableXMLInfo {
        public final List<Integer> hight = new ArrayList<Integer>();
        public final List<Integer> low = new ArrayList<Integer>();
        public final List<String> drawable = new ArrayList<String>();
    }

    /**
     * Parallel lists: states.get(i) holds signed state ids for drawables.get(i), which carries its
     * "drawable@" or "color@" prefix.
     */
    private class StateListDrawableXMLInfo {
        public final List<Integer[]> states = new ArrayList<Integer[]>();
        public final List<String> drawables = new ArrayList<String>();
    }


    /**
     * Resolves bg the same way as getDrawable(String), except that drawable names go through that
     * method again. An Integer color is set as the background color, and the -0x7fffffff sentinel
     * becomes transparent. An unresolved value clears the background. A null view or empty bg
     * changes nothing, and exceptions are swallowed.
     */
    public void setBackground(View v, String bg) {
        if (v != null) {
            try {
                if (!TextUtils.isEmpty(bg)) {
                    if (bg.startsWith("value:")) {
                        bg = bg.substring("value:".length());
                    }
                    Object ob = null;
                    if (bg.startsWith("#")) {
                        ob = getColor(bg);
                    } else if (bg.startsWith("@")) {
                        if (bg.contains("color/")) {
                            ob = getColor(bg);
                            if (ob.equals(-0x7fffffff)) {
                                ob = getDrawable(bg);
                            }
                        } else if (bg.contains("drawable/")) {
                            ob = getDrawable(bg);
                        }
                    } else {
                        ob = getColor("@color/" + bg);
                        if (ob.equals(-0x7fffffff)) {
                            ob = getDrawable("@color/" + bg);
                            if (ob == null) {
                                ob = getDrawable("@drawable/" + bg);
                            }
                        }
                    }

                    if (ob instanceof Integer) {
                        if ((Integer) ob != -0x7fffffff) {
                            v.setBackgroundColor((Integer) ob);
                        } else {
                            v.setBackgroundColor(Color.TRANSPARENT);
                        }
                    } else if (ob instanceof Drawable) {
                        v.setBackgroundDrawable((Drawable) ob);
                    } else {
                        v.setBackgroundDrawable(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets ListView cache color hint, called only by ListView
     *
     * @param v              This view must be ListView or subclass of it
     * @param cacheColorHint "@color/abc", "value:#AARRGGBB" or a color name
     */
    public void setCacheColorHint(View v, String cacheColorHint) {
        // A bare name is read as "@color/name", and "value:" introduces a literal such as
        // "#FF000000". The hint is applied only to a ListView and only when a color was found.
        if (v != null && !TextUtils.isEmpty(cacheColorHint)) {
            int color = -0x7fffffff;
            if (cacheColorHint.startsWith("@")) {
                color = getColor(cacheColorHint);
            } else if (cacheColorHint.startsWith("value:")) {
                color = getColor(cacheColorHint.substring("value:".length()));
            } else {
                color = getColor("@color/" + cacheColorHint);
            }

            if (v instanceof ListView) {
                if (color != -0x7fffffff) {
                    ((ListView) v).setCacheColorHint(color);
                }
            }
        }
    }


    /**
     * 设置ListView的分隔线，仅对ListView及其派生类有效。
     *
     * @param v     必须是ListView或其派生类
     * @param divider @See android.widget.ListView#setDivider(Drawable)
     */
    public void setDivider(View v, String divider) {
        // Both branches call getDrawable(String), which handles "@", "#" and bare names itself. An
        // unresolved divider leaves the current one in place.
        if (v instanceof ListView && !TextUtils.isEmpty(divider)) {
            if (divider.startsWith("value:")) {
                divider = divider.substring("value:".length());
            }
            ListView lv = (ListView) v;
            Drawable drawable = null;
            if (divider.startsWith("@")) {
                drawable = getDrawable(divider);
            } else {
                drawable = getDrawable(divider);
            }

            if (drawable != null) {
                lv.setDivider(drawable);
            }
        }
    }

    /**
     * 设置ListView的分隔线的高度，仅对ListView及其派生类有效。
     *
     * @param v             必须是ListView或其派生类
     * @param dividerHeight @See android.widget.ListView#setDividerHeight(int)
     */
    public void setDividerHeight(View v, String dividerHeight) {
        // Applied only when the size is positive; the pixel value is truncated, so 1.5 becomes 1.
        if (v instanceof ListView && !TextUtils.isEmpty(dividerHeight)) {
            ListView lv = (ListView) v;
            float dimen = -Float.MAX_VALUE;
            if (dividerHeight.startsWith("@")) {
                dimen = getDimension(dividerHeight);
            } else if (dividerHeight.startsWith("value:")) {
                dimen = getDimenFromStr(dividerHeight.substring("value:".length()));
            } else {
                dimen = getDimension("@dimen/" + dividerHeight);
            }

            if (dimen > 0) {
                lv.setDividerHeight((int) dimen);
            }
        }
    }

    public void setImageDrawable(View v, String imgDrawable) {
        if (v == null || TextUtils.isEmpty(imgDrawable)) {
            return;
        }

        if (imgDrawable.startsWith("value:")) {
            imgDrawable = imgDrawable.substring("value:".length());
        }
        Drawable drawable = null;
        if (imgDrawable.startsWith("@")) {
            drawable = getDrawable(imgDrawable);
        } else {
            drawable = getDrawable("@drawable/" + imgDrawable);
        }

        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(drawable);
        }
    }

    /**
     * 设置View的Pading某一方向的值。
     *
     * @param v         View对象
     * @param padding   表示值的Padding
     * @param pLocation 表示重新设置哪一方向的Padding,具体值如下：
     *                  ResManager.LOCATION_LEFT,
     *                  ResManager.LOCATION_TOP,
     *                  ResManager.LOCATION_RIGHT,
     *                  ResManager.LOCATION_BOTTOM。
     */
    public void setPadding(View v, String padding, int pLocation) {
        // Replaces one side and keeps the other three from the view's current padding. A size that
        // is not positive, including the -Float.MAX_VALUE failure value, changes nothing. A
        // "value:" literal without a unit is read as sp by getDimenFromStr. An unknown pLocation
        // reapplies the unchanged padding.
        try {
            if (v != null && !TextUtils.isEmpty(padding)) {

                float dimen = Float.MAX_VALUE;
                if (padding.startsWith("value:")) {
                    dimen = getDimenFromStr(padding.substring("value:".length()));
                } else {
                    dimen = getDimension(padding.startsWith("@") ? padding : "@dimen/" + padding);
                }

                if (dimen > 0) {
                    int p[] = new int[]{v.getPaddingLeft(),
                            v.getPaddingTop(),
                            v.getPaddingRight(),
                            v.getPaddingBottom()};
                    switch (pLocation) {
                        case LOCATION_LEFT:
                            p[0] = (int) dimen;
                            break;
                        case LOCATION_TOP:
                            p[1] = (int) dimen;
                            break;
                        case LOCATION_RIGHT:
                            p[2] = (int) dimen;
                            break;
                        case LOCATION_BOTTOM:
                            p[3] = (int) dimen;
                            break;
                    }
                    v.setPadding(p[0], p[1], p[2], p[3]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting the same path again does nothing, so the skin is not reparsed; a path that is not an
     * existing directory also leaves the current skin and caches untouched. null clears the caches
     * through recycle and makes isResPath false.
     */
    public void setResPath(String resPath) {
        if (resPath == null) {
            this.resPath = resPath;
            getAllValuesRes();
            getResPathFileList(resPath);
        } else if (!resPath.equals(this.resPath)) {
            File file = new File(resPath);
            if (file.exists() && file.isDirectory()) {
                this.resPath = resPath;
                // Must run before getResPathFileList, because getAllValuesRes starts with recycle,
                // which clears resFileListMap.
                getAllValuesRes();//解析有效的资源文件并将结果缓存
                getResPathFileList(resPath);//获取指定目录下有效文件的路径并缓存
            }
        }
    }

    /**
     * 设置TextView的字体颜色。
     *
     * @param view      TextView或其子类及ViewGroup或其子类
     * @param textColor 格式：@color/name、value:#AARRGGBB 或颜色资源名。
     */
    public void setTextColor(View view, String textColor) {
        if (view == null || TextUtils.isEmpty(textColor)) {
            return;
        }

        Object colorObj = null;
        if (textColor.startsWith("@")) {
            int c = getColor(textColor);
            if (c == -0x7fffffff) {
                colorObj = getColorStateList(textColor);
            } else {
                colorObj = c;
            }
        } else if (textColor.startsWith("value:")) {
            colorObj = getColor(textColor.substring("value:".length()));
        } else {
            int c = getColor("@color/" + textColor);
            if (c == -0x7fffffff) {
                colorObj = getColorStateList("@color/" + textColor);
                if (colorObj == null) {
                    colorObj = getColorStateList("@drawable/" + textColor);
                }
            } else {
                colorObj = c;
            }
        }

        setTextColor(view, colorObj);
    }

    public void setTextSize(View textSize, String size) {
        try {
            if (textSize != null && !TextUtils.isEmpty(size)) {
                float f = Float.MAX_VALUE;
                if (size.startsWith("value:")) {
                    f = getDimenFromStr(size.substring("value:".length()));
                } else {
                    f = getDimension(size.startsWith("@") ? size : "@dimen/" + size);
                }
                if (f > 0) {
                    setTextSize(textSize, f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
