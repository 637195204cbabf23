/*
 * Loads a skin (a set of named styles and frame animations) and applies it to views, activity
 * action bars and registered listeners, through one shared instance from getInstance. initTheme
 * reads the screen density and the saved skin id, then calls applyTheme, which picks a root (the
 * defaultTheme/ asset folder for skin "0", otherwise a folder under the app's files directory) and
 * saves the id. prepareTheme then parses skin.xml plus an optional density file into name2theme
 * and animations, and re-styles every view and activity that setStyle has remembered. Images come
 * from getBitmapResource, which scales them from hdpi and keeps them in a soft-reference cache.
 * installTheme unpacks a zip into the skin folder and records the theme's version.
 */
package com.zenteza.crbtcool.ui.skin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.model.SkinInfo;
import com.telmerex.util.DeviceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 简单 皮肤管理器 单例模式
 */
public final class SkinManager {

    /**
     * 关于皮肤
     */
    public static final String MAIN_BG="MAIN_BG";//主背景色

    /**
     * Style names that callers pass to setStyle or getSkinInfo to look up a ThemeInfo in
     * name2theme. Each constant's value is the same text as its name, so it must match an item
     * name in the skin XML exactly.
     */
    public static final String MENU_FIRST__BG = "MENU_FIRST__BG";
    public static final String MENU_FIRST__TXT = "MENU_FIRST__TXT";
    public static final String MENU_SECOND_LEFT__BG = "MENU_SECOND_LEFT__BG";
    public static final String MENU_SECOND_LEFT__TXT = "MENU_SECOND_LEFT__TXT";
    public static final String MENU_SECOND_CENTER__BG = "MENU_SECOND_CENTER__BG";
    public static final String MENU_SECOND_CENTER__TXT = "MENU_SECOND_CENTER__TXT";
    public static final String MENU_SECOND_RIGHT__BG = "MENU_SECOND_RIGHT__BG";
    public static final String MENU_SECOND_RIGHT__TXT = "MENU_SECOND_RIGHT__TXT";

    public static final String LIST_VIEW="LIST_VIEW";
    public static final String LIST_HEADER="LIST_HEADER";
    public static final String LIST_ITEM="LIST_ITEM";
    public static final String LIST_ITEM_SEPARATOR="LIST_ITEM_SEPARATOR";
    public static final String LIST_ITEM_TITLE_1="LIST_ITEM_TITLE_1";
    public static final String LIST_ITEM_DESC_1="LIST_ITEM_DESC_1";
    public static final String LIST_ITEM_MORE_BTN="LIST_ITEM_MORE_BTN";

    public static final String TEXT_NOTIFICATION="TEXT_NOTIFICATION";


    public static final String SESSION_MSG_ME__BG="SESSION_MSG_ME__BG";
    public static final String SESSION_MSG_ME__TXT="SESSION_MSG_ME__TXT";
    public static final String SESSION_MSG_OTHER__BG="SESSION_MSG_OTHER__BG";
    public static final String SESSION_MSG_OTHER__TXT="SESSION_MSG_OTHER__TXT";

    public static final String BUTTON_EMBED="BUTTON_EMBED";
    public static final String BUTTON_HORIZONTAL="BUTTON_HORIZONTAL";
    public static final String BUTTON_VERTICAL="BUTTON_VERTICAL";
    public static final String BUTTON_STANDALONG="BUTTON_STANDALONG";
    public static final String BUTTON_EMBED__SET_SKIN="BUTTON_EMBED__SET_SKIN";
    public static final String BUTTON_EMBED__SHOW_REPLY="BUTTON_EMBED__SHOW_REPLY";

    public static final String INPUT_TEXT_AREA="INPUT_TEXT_AREA";
    public static final String INPUT_TEXT="INPUT_TEXT";
    public static final String SEARCH_INPUT = "SEARCH_INPUT";
    public static final String SEARCH_START = "SEARCH_START";
    public static final String SEARCH_COMMEND_TITLE = "SEARCH_COMMEND_TITLE";
    public static final String SEARCH_COMMEND_ITEM = "SEARCH_COMMEND_ITEM";
    public static final String SEARCH_INPUT__BG="SEARCH_INPUT__BG";
    public static final String SEARCH_START__BG="SEARCH_START__BG";

    public static final String HINTBAR="HINTBAR";
    public static final String HINTBAR__BG="HINTBAR__BG";
    public static final String HINTBAR__TXT="HINTBAR__TXT";
    public static final String EMPHASIS_MSSSAGE__TEXT="EMPHASIS_MSSSAGE__TEXT"; // 消息提醒的强调色

    public static final String MSG_POP__BG = "MSG_POP__BG";
    public static final String MSG_POP__TXT = "MSG_POP__TXT";
    public static final String MSG_POP__ICON = "MSG_POP__ICON";

    public static final String TEXT_1="TEXT_1";
    public static final String TEXT_2="TEXT_2";
    public static final String TEXT_3="TEXT_3";
    public static final String TEXT_4="TEXT_4";
    public static final String TEXT_5="TEXT_5";

    public static final String LIST_ITEM_TITLE_2="LIST_ITEM_TITLE_2";
    public static final String LIST_ITEM_TITLE_3="LIST_ITEM_TITLE_3";
    public static final String LIST_ITEM_DESC_2="LIST_ITEM_DESC_2";
    public static final String LIST_ITEM_DESC_3="LIST_ITEM_DESC_3";

    /*用于皮肤包安装与使用*/
    private static final String DEFAULT_SKIN_NAME_ID = "default_skin_id";
    /**
     * Skin id that applyTheme maps to the bundled asset theme. getDefaultSkinId also returns it
     * when no skin has been saved yet.
     */
    public static final String INTERNAL_SKIN_NAME = "0";
    /**
     * Intent action broadcast by sendSkinChanged at the end of every prepareTheme, so components
     * outside the registered views can refresh.
     */
    public static final String SKIN_CHANGE_BROADCAST_ACTION = "CRBTCOOL_SKIN_CHANGE_BROADCAST_ACTION";

    /**
     * Callback for skin changes. notifyOnChanged posts onChanged to the main looper of the given
     * context, so listeners run on the UI thread even when the skin is applied from another
     * thread. A listener with a null context is silently ignored.
     */
    public static abstract class OnSkinChangedListener{
        public Context mContext;

        public OnSkinChangedListener(Context context){
            mContext = context;
        }

        public abstract void onChanged();

        public Handler uiHandler;

        public void notifyOnChanged() {
            if(mContext == null) return;
            if(uiHandler == null){
                // The handler is created once, on the first notification, and reused for later
                // ones.
                uiHandler = new Handler(mContext.getMainLooper());
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onChanged();
                }
            });
        }
    }

    /**
     * Copies every file listed directly under the asset folder oldPath into the directory newPath.
     * File names are appended to newPath with no separator, so newPath must end with "/".
     * Subfolders are not walked. A file that fails to copy is logged and skipped, and the loop
     * goes on with the next file.
     */
    private void copyAssets(Context context, String oldPath, String newPath) {
        String fileNames[] = null;
        AssetManager assetManager = context.getAssets();
        try {
            fileNames = assetManager.list(oldPath);
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        File file = new File(newPath);
        if (file.exists()) {
            // File.delete removes only a file or an empty directory, so a directory that still
            // holds files stays in place and its files are overwritten one by one below.
            file.delete();
        }
        file.mkdirs();
        for (String fileName : fileNames) {
            try {
                InputStream in = assetManager.open(oldPath + "/" + fileName);
                File mergeFile = new File(newPath + fileName);
                if (mergeFile.exists()) {
                    mergeFile.delete();
                }
                mergeFile.createNewFile();
                OutputStream out = new FileOutputStream(mergeFile);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + fileName, e);
            }
        }
    }

    /**
     * Streams all bytes from in to out in 1024-byte chunks until read returns -1. It neither
     * flushes nor closes either stream; the caller does both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    /**
     * Built eagerly when the class loads. The private constructor keeps other code from creating
     * instances, and all state below belongs to this one object.
     */
    private static final SkinManager ourInstance = new SkinManager();//单例模式，非强制

    public static SkinManager getInstance() {
        return ourInstance;
    }

    /**
     * Matches entries in the "index;args" form that parserSkinXML stores, for example
     * "1;value:#fff", with the method index in group 1 and the rest in group 2.
     */
    private static final Pattern style_pattern = Pattern.compile("(\\d+);(.+)");
    /**
     * key:style
     * value:method index;args...
     */
    private Map<String, List<String>> styleCache = new HashMap<String, List<String>>();

    /**
     * Starts at the platform default (mdpi). initTheme replaces it with the real display density,
     * which themeParser and getBitmapResource both depend on.
     */
    private int densityDpi = DisplayMetrics.DENSITY_DEFAULT;

    /**
     * Maps the tag names used inside a skin item to fixed integer indexes, so parserSkinXML can
     * store each method as a number.
     */
    private static class SkinMethod {
        public static final int SET_TEXT_SIZE = 0;
        public static final int SET_TEXT_COLOR = 1;
        public static final int SET_BACKGROUND = 2;
        public static final int SET_IMAGE_DRAWABLE = 3;
        public static final int SET_PADDING_LEFT = 4;
        public static final int SET_PADDING_TOP = 5;
        public static final int SET_PADDING_RIGHT = 6;
        public static final int SET_PADDING_BOTTOM = 7;
        public static final int SET_DIVIDER = 8;
        public static final int SET_DIVIDER_HEIGHT =9;
        public static final int SET_CACHE_COLOR_HINT = 10;
        private static final Map<String, Integer> mapping = new HashMap<String, Integer>();

        static {
            mapping.put("setTextSize", SET_TEXT_SIZE);
            mapping.put("setTextColor", SET_TEXT_COLOR);
            mapping.put("setBackground", SET_BACKGROUND);
            mapping.put("setImageDrawable", SET_IMAGE_DRAWABLE);
            mapping.put("setPaddingLeft", SET_PADDING_LEFT);
            mapping.put("setPaddingTop", SET_PADDING_TOP);
            mapping.put("setPaddingRight", SET_PADDING_RIGHT);
            mapping.put("setPaddingBottom", SET_PADDING_BOTTOM);
            mapping.put("setDivider", SET_DIVIDER);
            mapping.put("setDividerHeight", SET_DIVIDER_HEIGHT);
            mapping.put("setCacheColorHint", SET_CACHE_COLOR_HINT);

        }

        /**
         * Returns -1 for an empty or unknown tag name; parserSkinXML still stores an entry for it,
         * with -1 as the index.
         */
        public static int getSkinMethoIndex(String method) {
            if (!TextUtils.isEmpty(method) && mapping.containsKey(method)) {
                return mapping.get(method);
            } else {
                return -1;
            }
        }
    }

    private final Map<View, List<String>> VIEW_STYLE_CACHE = new HashMap<View, List<String>>();

    /**
     * Reads items shaped like <item name="X"><setTextColor value="..."/>...</item>. Each child of
     * an item becomes one "index;..." entry, and when the item's end tag is reached the list is
     * stored in styleCache under X. Tags outside an item are ignored. An item with no children is
     * stored with a null list. Any parse error is printed and stops the parse, leaving the items
     * read so far in place.
     */
    private void parserSkinXML(InputStream inputStream) {
        XmlPullParserFactory pullParserFactory;

        if (inputStream == null) {
            return;
        }
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
            int eventType = xmlPullParser.getEventType();
            String currentStyle = null;
            List<String> methodInfo = null;

            xmlPullParser.setInput(inputStream, "UTF-8");

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("item".equals(nodeName)) {
                            currentStyle = xmlPullParser.getAttributeValue(null, "name");
                        } else {
                            if (!TextUtils.isEmpty(currentStyle)) {
                                if (methodInfo == null) {
                                    methodInfo = new ArrayList<String>();
                                }
                                int method = SkinMethod.getSkinMethoIndex(nodeName);
                                String value = null;
                                if (xmlPullParser.getAttributeCount() > 0) {
                                    value = xmlPullParser.getAttributeValue(null, "value");
                                }
                                // A non-empty value attribute that is not the word "null" is
                                // stored as "index;value:v". Otherwise the element's text is read;
                                // for example <setTextSize>14</setTextSize> becomes "0;14".
                                // nextText moves the parser to that child's end tag.
                                methodInfo.add(!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value) ? method + ";value:" + value : method + ";" + xmlPullParser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("item".equals(nodeName)) {
                            styleCache.put(currentStyle, methodInfo);
                            currentStyle = null;
                            methodInfo = null;
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears styleCache only once the file is known to exist, so a wrong path keeps the previously
     * parsed styles. The stream is closed even when parsing throws.
     */
    private void parserSkinXML(String skinXmlFilePath) {
        if (TextUtils.isEmpty(skinXmlFilePath)) {
            return;
        }
        File file = new File(skinXmlFilePath);
        if (file.exists() && file.isFile()) {
            styleCache.clear();
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                parserSkinXML(inputStream);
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
     * Views and activities that setStyle has applied a style to, held with weak keys so that
     * registering them does not keep a destroyed view or activity in memory. prepareTheme walks
     * these to re-apply the skin after a change.
     */
    Map<View, String> view2style = new WeakHashMap<View, String>();
    Set<SherlockFragmentActivity> activities = Collections.newSetFromMap(new WeakHashMap<SherlockFragmentActivity, Boolean>());
    Set<SherlockPreferenceActivity> settingActivities = Collections.newSetFromMap(new WeakHashMap<SherlockPreferenceActivity, Boolean>());

    /**
     * Parses the new theme before anything is re-styled, so every later lookup sees the new
     * name2theme. context must be non-null for the broadcast at the end, since sendSkinChanged
     * calls it directly.
     */
    private void prepareTheme(Context context) {
        if(context != null){
            themeParser(context);
        }
        notifyOnSkinChangedListener();
        if (view2style != null && view2style.size() > 0) {
            for (final View view : view2style.keySet()) {
                if (view != null) {
                    final String style = view2style.get(view);
                    // getHandler is null while a view is not attached to a window, so detached
                    // views are skipped this time and keep their old look until styled again.
                    Handler handler = view.getHandler();
                    if(handler != null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // false here keeps view2style from being written while the loop
                                // above is still reading it.
                                setStyle(view, style, false);
                            }
                        });
                    }
                }
            }
        }

        if (activities != null && activities.size() > 0) {
            for (final SherlockFragmentActivity activity : activities) {
                if (activity != null && activity.getMainLooper() != null) {
                    // Each activity is re-styled on its own main looper. Passing false keeps the
                    // set from being changed during the loop.
                    new Handler(activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setStyle(activity, false);
                        }
                    });
                }
            }
        }

        if (settingActivities != null && settingActivities.size() > 0) {
            for (final SherlockPreferenceActivity settingActivity : settingActivities) {
                if (settingActivity != null && settingActivity.getMainLooper() != null) {
                    new Handler(settingActivity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setStyle(settingActivity, false);
                        }
                    });
                }
            }
        }


        sendSkinChanged(context);
    }

    /**
     * After the broadcast, every view in VIEW_STYLE_CACHE gets each of its style names applied in
     * list order, directly on the calling thread. Entries with a null view or an empty list are
     * skipped.
     */
    private void sendSkinChanged(Context context) {
        context.sendBroadcast(new Intent(SKIN_CHANGE_BROADCAST_ACTION));
        for (final Map.Entry<View, List<String>> entry : VIEW_STYLE_CACHE.entrySet()) {
            final View view = entry.getKey();
            final List<String> styleNames = entry.getValue();
            if (view == null || styleNames == null || styleNames.isEmpty()) {
                continue;
            }
            for (String styleName : styleNames) {
                setStyle(view, styleName, false);
            }
        }
    }

    /**
     * Applies one named style to a view. If no theme is loaded yet, it loads the saved skin first.
     * A background comes from only one source, in this order: image, plain color, state-list
     * image, state-list color. Colors and sizes are used only when they are above zero, so 0 means
     * "not set". With checkExist true the view is remembered for later skin changes.
     */
    private void setStyle(final View view, String styleName, boolean checkExist) {
        if (checkExist) {
            view2style.put(view, styleName);
        }
        if (!isInit()) {
            Log.e("SkinManager", "the skin has not been initialized,it will be initialized again");
            initTheme(view.getContext());
        }
        Context context = view.getContext();
        ThemeInfo themeInfo = name2theme.get(styleName);
        if (themeInfo != null) {

            if (themeInfo.backgroundImage != null)
            {
                if(Build.VERSION.SDK_INT < 16)
                {
                    view.setBackgroundDrawable(getBitmapDrawable(context, themeInfo.backgroundImage));
                }
                else
                {
                    view.setBackground(getBitmapDrawable(context, themeInfo.backgroundImage));
                }
            }
            else if (themeInfo.backgroundColor > 0) {
                // The color is held in a type wider than int and cast down. For example 0xFF00FF00
                // is 4278255360 (positive, so it passes the test) and casts to -16711936, which is
                // opaque green in ARGB.
                view.setBackgroundColor((int) themeInfo.backgroundColor);
            } else if (themeInfo.backgroundImage_normal != null) {
                view.setBackgroundDrawable(StateListDrawableWrapper.getStateListDrawable(view.getContext(), themeInfo));
            } else if (themeInfo.backgroundColor_normal > 0) {
                try {
                    view.setBackgroundDrawable(StateListDrawableWrapper.getBackgroundColorDrawable(themeInfo));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (themeInfo.textSize > 0 && view instanceof TextView) {
                // The size is treated as raw pixels, so the skin file must hold values already
                // scaled for the density.
                Log.d("//","////// setTextSize styleName:"+styleName+" textSize:"+themeInfo.textSize);
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, themeInfo.textSize);
            }

            // A plain text color wins; the state-list color is used only when no plain color is
            // set.
            if (themeInfo.textColor > 0 && view instanceof TextView) {
                ((TextView) view).setTextColor((int) themeInfo.textColor);
            } else if (themeInfo.textColor_normal > 0 && view instanceof TextView) {
                ((TextView) view).setTextColor(StateListDrawableWrapper.getTextColorStateList(themeInfo));
            }

            if (themeInfo.imageSource != null && view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(getBitmapResource(context, themeInfo.imageSource));
            }

            // Integer.MIN_VALUE in either dimension means "leave as is". For example width 200
            // with height MIN_VALUE changes only the width. These lines write into the existing
            // layout params in place.
            if (themeInfo.height > 0 || themeInfo.width > 0) {
                view.getLayoutParams().width = themeInfo.width != Integer.MIN_VALUE ? themeInfo.width : view.getLayoutParams().width;
                view.getLayoutParams().height = themeInfo.height != Integer.MIN_VALUE ? themeInfo.height : view.getLayoutParams().height;
            }

            if ((view instanceof ListView) && themeInfo.selector != null && themeInfo.selector.trim().length() > 0) {
                ListView listView = (ListView) view;
                // Selectors starting with 0x or 0X are read as a color. For example "0xFF202020"
                // decodes to 4280295456 and casts to -14671840. Any other text is loaded as an
                // image name from the skin; if that image is missing the current selector is kept.
                Drawable selectorDrawable = (themeInfo.selector.startsWith("0x") || themeInfo.selector.startsWith("0X")) ? new ColorDrawable((int) Long.decode(themeInfo.selector).longValue()) : getBitmapDrawable(context, themeInfo.selector);
                if (selectorDrawable != null) {
                    listView.setSelector(selectorDrawable);
                }
            }

        }
    }


    /**
     * Guarded by this object's lock through the three synchronized methods below.
     */
    List<OnSkinChangedListener> onSkinChangedListeners = new ArrayList<OnSkinChangedListener>();

    /**
     * Each listener only posts its callback here, so the lock is released before any onChanged
     * runs.
     */
    public synchronized void notifyOnSkinChangedListener() {
        for (OnSkinChangedListener onSkinChangedListener : onSkinChangedListeners) {
            onSkinChangedListener.notifyOnChanged();
        }
    }

    public synchronized void registerOnSkinChangedListener(OnSkinChangedListener l) {
        onSkinChangedListeners.add(l);
    }

    /**
     * Removes one occurrence; a listener that is not registered is ignored.
     */
    public synchronized void unRegisterOnSkinChangedListener(OnSkinChangedListener l) {
        if (onSkinChangedListeners.contains(l)) {
            onSkinChangedListeners.remove(l);
        }
    }


    /**
     * Keyed by image name only, with no path. applyTheme therefore swaps in a new map on each skin
     * change, so images from the old skin are not reused. Entries whose bitmap has been reclaimed
     * are decoded again on the next request.
     */
    private Map<String, SoftReference<Bitmap>> resCahce = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * true when themePath is relative to the app's assets; false when it is an absolute path on
     * disk.
     */
    private boolean isInternal = false; //是否为内置皮肤
    public String themePath;


    /**
     * Public entry point: applies the style now and remembers the view, so later skin changes
     * re-apply it.
     */
    public void setStyle(View view, String styleName) {
    	Log.d("//","//// setStyle. styleName:"+styleName+" view:"+view.getClass().getName());
        setStyle(view, styleName, true);
    }

    public void setStyle(SherlockFragmentActivity activity) {
        setStyle(activity, true);
    }

    /**
     * Applies the ACTIVITY_TITLE style to the activity's action bar; with checkExist true the
     * activity is also remembered for later skin changes.
     */
    public void setStyle(SherlockFragmentActivity activity, boolean checkExist) {
        if (checkExist) {
            activities.add(activity);
        }
        setStyle(activity, activity.getSupportActionBar(), true);
    }

    public void setStyle(SherlockPreferenceActivity activity) {
        setStyle(activity, true);
    }

    public void setStyle(SherlockPreferenceActivity activity, boolean checkExist) {
        if (checkExist) {
            settingActivities.add(activity);
        }
        setStyle(activity, activity.getSupportActionBar(), true);
    }

    /**
     * Styles the action bar from the ACTIVITY_TITLE item. Here a plain color is checked before an
     * image, the reverse of the order used for views. The checkExist flag is not read in this
     * method.
     */
    public void setStyle(Context context, ActionBar actionBar, boolean checkExist) {
        if (!isInit()) {
            Log.e("SkinManager", "the skin has not been initialized,it will be initialized again");
            initTheme(context);
        }
        ThemeInfo themeInfo = name2theme.get("ACTIVITY_TITLE");
        if (themeInfo != null) {
            Drawable drawable=null;
            if (themeInfo.backgroundColor > 0) {
                drawable= new ColorDrawable((int) themeInfo.backgroundColor);
            } else if (themeInfo.backgroundImage != null) {
                drawable = getBitmapDrawable(context, themeInfo.backgroundImage);
            }else if (themeInfo.backgroundColor_normal > 0) {
                drawable = StateListDrawableWrapper.getBackgroundColorDrawable(themeInfo);
            }else if (themeInfo.backgroundImage_normal != null) {
                drawable =  StateListDrawableWrapper.getStateListDrawable(context, themeInfo);
            }

            if(drawable!=null){
                // getHeight is 0 before the bar has been laid out, so a fixed 100x100 placeholder
                // bound is used until then; otherwise the bounds span the screen width.
                int height = actionBar.getHeight();
                if(height >0){
                    drawable.setBounds(0, 0, DeviceUtil.getScreenResolution(context)[0], height);
                }else{
                    drawable.setBounds(0, 0, 100, 100);
                }
                actionBar.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * Turned off after the first failed reflection lookup of inNativeAlloc, so later decodes skip
     * the search.
     */
    private boolean hasinNativeAllocField = true;

    private SkinManager() {

    }

    /**
     * Root folder for installed skins, inside the app's private files directory.
     */
    public String getSkinPath(Context context){
        return context.getFilesDir().getPath() + "/skin";
    }

    /**
     * Ends with "/" so getThemeResPath can append a file name directly, for example
     * <files>/skin/12/skin.xml.
     */
    public String getSkinPath(Context context,String skinId){
        return getSkinPath(context)+"/"+skinId+"/";
    }

    /**
     * Reads from a private preferences file named after the package; falls back to "0", the
     * bundled theme.
     */
    public String getDefaultSkinId(Context context){
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(DEFAULT_SKIN_NAME_ID, "0");
    }

    /**
     * Chooses the theme root, stores skinId as the saved skin, then parses and re-applies
     * everything through prepareTheme. Errors from saving or applying are printed, not thrown. If
     * no theme map was produced, it calls itself again with the bundled skin "0".
     */
    public void applyTheme(Context context, String skinId) {
        // A fresh cache, because names like bg.png can mean different files in different skins.
        resCahce = new HashMap<String, SoftReference<Bitmap>>();
        String testPath = getTestSkinPath();
        if (!TextUtils.isEmpty(testPath)) {
            isInternal = false;
            themePath = testPath;
        } else if (INTERNAL_SKIN_NAME.endsWith(skinId)) {
            isInternal = true;
            themePath = "defaultTheme/";
        } else {
            isInternal = false;
            themePath = getSkinPath(context,skinId);
        }

        try{
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            preferences.edit().putString(DEFAULT_SKIN_NAME_ID, skinId).commit();
            prepareTheme(context);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(!getInstance().isInit()){
            getInstance().applyTheme(context, "0");
        }

    }

    /**
     * Returns the names of folders under the skin root that start with "skin_"; an absent root
     * gives an empty list.
     */
    public List<String> getAllSkinInfo(Context context) {
        List<String> allSkinInfoList = new ArrayList<String>();
        try {
            File file = new File(getSkinPath(context));
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return new File(dir, filename).isDirectory() && filename.startsWith("skin_");
                    }
                });
                for (File fy : files) {
                    allSkinInfoList.add(fy.getName());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return allSkinInfoList;
    }

    /**
     * Returns null as written, so applyTheme always uses the saved or requested skin id.
     */
    public String getTestSkinPath() {
        return null;
    }


    /**
     * 获取主题文件流
     *
     * @param context
     * @param name    文件名称
     * @return 返回文件流,没有找到相应资源文件时返回NULL
     */
    public InputStream getThemeResInputStream(Context context, String name) {
        // The caller owns the returned stream and must close it. A missing file is logged and
        // gives null, not an exception.
        InputStream inputStream = null;
        String filePath = getThemeResPath(name);
        try {
        	if (isInternal) {
                inputStream = context.getAssets().open(filePath);
            } else {
	            File file = new File(filePath);
	            if (file.exists() && file.isFile()) {
	                inputStream = new FileInputStream(filePath);
	            } else {
	                Log.d("SkinManager", "SkinManager:No such file or directory--" + name);
	            }
            }
        } catch (IOException e) {
            Log.d("SkinManager", "SkinManager:No such file or directory--" + name);
        }

        return inputStream;
    }

    /**
     * 解析 skin.xml，再用当前屏幕密度对应的 skin-*dpi.xml 覆盖
     *
     * @param context
     */
    public void themeParser(Context context) {
        // The base skin.xml replaces name2theme and animations outright. The density file that
        // follows only adds or overrides single keys. For example on a 320 dpi screen
        // skin-xhdpi.xml is read and its items win over the same names in skin.xml. Densities
        // other than the five listed get no overlay.
        ThemeXmlParser themeXmlParser = new ThemeXmlParser();
        InputStream inputStream = getThemeResInputStream(context, "skin.xml");
        themeXmlParser.parser(context, inputStream);
        name2theme = themeXmlParser.getThemes();
        animations = themeXmlParser.getAnimations();


        inputStream = null;
        if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            inputStream = getThemeResInputStream(context, "skin-ldpi.xml");
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            inputStream = getThemeResInputStream(context, "skin-mdpi.xml");
        } else if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
            inputStream = getThemeResInputStream(context, "skin-hdpi.xml");
        } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            inputStream = getThemeResInputStream(context, "skin-xhdpi.xml");
        } else if (densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
            inputStream = getThemeResInputStream(context, "skin-xxhdpi.xml");
        }

        if (inputStream != null) {
            themeXmlParser = new ThemeXmlParser();
            themeXmlParser.parser(context, inputStream);
            Map<String, ThemeInfo> themeInfoMap = themeXmlParser.getThemes();
            if (name2theme == null) {
                name2theme = new HashMap<String, ThemeInfo>();
            }
            if (themeInfoMap != null && themeInfoMap.size() > 0) {
                for (String themeKey : themeInfoMap.keySet()) {
                    name2theme.put(themeKey, themeInfoMap.get(themeKey));
                }
            }

            Map<String, AnimInfo> animations = themeXmlParser.getAnimations();
            if (this.animations == null) {
                this.animations = new HashMap<String, AnimInfo>();
            }
            if (animations != null && animations.size() > 0) {
                for (String animKey : animations.keySet()) {
                    this.animations.put(animKey, animations.get(animKey));
                }
            }
        }

    }

    /**
     * Current style map; null until a theme has been parsed, which is what isInit tests.
     */
    public Map<String, ThemeInfo> name2theme;

    /**
     * Returns null when no theme is loaded or the name is not defined.
     */
    public ThemeInfo getSkinInfo(String name) {
        ThemeInfo themeInfo = null;
        if (name2theme != null && name2theme.containsKey(name)) {
            themeInfo = name2theme.get(name);
        }
        return themeInfo;
    }

    public boolean isInit() {
        return this.name2theme != null;
    }


    /**
     * 获取主题图片计算后的路径‘
     *
     * @param name
     * @return
     */
    public String getThemeResPath(String name) {
        // No separator is added, so themePath must end with "/" (both "defaultTheme/" and
        // getSkinPath(context, id) do).
        return themePath + name;
    }

    /**
     * 读取主题图片，带软引用缓存
     */
    public Bitmap getBitmapResource(Context context, String name) {
        // Empty or null names give null without touching the cache.
        Bitmap bitmap = null;
        if (name == null || "".equals(name)) {
            return null;
        }
        if (resCahce.containsKey(name) && resCahce.get(name) != null && resCahce.get(name).get() != null) {

            bitmap = resCahce.get(name).get();
        } else {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Skin images are treated as drawn for hdpi (240 dpi) and scaled to the screen.
                // For example a 240x240 image decodes to 320x320 at 320 dpi and to 160x160 at 160
                // dpi.
                opts.inDensity = DisplayMetrics.DENSITY_HIGH;
                opts.inTargetDensity = densityDpi;
                opts.inPurgeable = true;
                if (hasinNativeAllocField) {
                    try {
                        Field inNativeAlloc = BitmapFactory.Options.class.getField("inNativeAlloc");
                        inNativeAlloc.setBoolean(opts, true);
                    } catch (Exception e) {
                        hasinNativeAllocField = false;
                    }
                }

                // A null stream, meaning a missing file, makes decodeStream return null; that null
                // is cached too, and since its reference is empty it is decoded again next time.
                InputStream in = getThemeResInputStream(context, name);
                try {
                    bitmap = BitmapFactory.decodeStream(in, null, opts);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }

                resCahce.put(name, new SoftReference<Bitmap>(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * 从文件里获取BitmapDrawable
     *
     * @param context
     * @param name
     * @return
     */
    public Drawable getBitmapDrawable(Context context, String name) {
        // Returns null when the image cannot be loaded. Nine-patch images keep their stretch and
        // padding data; all others become plain bitmap drawables sized for the context's
        // resources.
        Drawable drawable = null;

        Bitmap bitmap = getBitmapResource(context, name);

        if (bitmap != null) {
            byte[] chunk = bitmap.getNinePatchChunk();
            if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
                // The padding read from the chunk is handed to the drawable so that content inside
                // the view respects the nine-patch padding.
                NinePatchChunk npc = NinePatchChunk.deserialize(chunk);
                drawable = new NinePatchDrawable(context.getResources(), bitmap, chunk, npc.mPaddings, null);

            } else {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }
        }

        return drawable;
    }

    /**
     * Returns the theme name on success, or null when the id is not positive, the file is missing,
     * or the install fails.
     */
    public String installTheme(Context context, String zipFilePath, int skinId) {
        File file = new File(zipFilePath);
        String skinTabelName = null;
        if (skinId <= 0) {
            Log.e("SkinManager", "Could not intall the theme, the id is null");
        } else if (file.exists() && file.isFile()) {
            try {
                InputStream inputStream = new FileInputStream(file);
                skinTabelName = installTheme(context, inputStream, skinId);
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return skinTabelName;
    }

    /**
     * Unpacks the zip into <skin root>/<skinId>, then reads the theme name and version from
     * skin.xml. A density file, when present, overrides both. With a name, a SkinInfo carrying
     * skinId and version is passed to DefaultDAO matched on skinId. Without a name, the unpacked
     * folder is deleted so no half-installed skin is left behind.
     */
    public String installTheme(Context context, InputStream inputStream, int skinId) {
        String skinTabelName = null;
        String oldThemePath = getSkinPath(context) + "/" + skinId;
        File oldFile = new File(oldThemePath);
        FileUtil.unZip(inputStream, oldThemePath);

        String skinFileName = "skin.xml";
        String densityFileName = null;
        // Only ldpi and mdpi density files are checked here; on any other density skin.xml alone
        // gives the name and version.
        if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            densityFileName = "skin-ldpi.xml";
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            densityFileName = "skin-mdpi.xml";
        }

        String skinmdpi = oldThemePath + "/" + skinFileName;
        File skinmdpiFile = new File(skinmdpi);
        String skinTheme = null;
        String version = null;
        if (skinmdpiFile.exists()) {
            ThemeXmlParser skinThemeParser = new ThemeXmlParser();
            skinThemeParser.parser(context, skinmdpiFile.toString());
            skinTheme = skinThemeParser.getThemeName();
            version = skinThemeParser.getThemeVersion();
        }

        File densityFile = null;
        if (densityFileName != null) {
            String densitymdpi = oldThemePath + "/" + densityFileName;
            densityFile = new File(densitymdpi);
        }
        if (densityFile != null && densityFile.exists()) {
            ThemeXmlParser densityThemeParser = new ThemeXmlParser();
            densityThemeParser.parser(context, densityFile.toString());
            skinTheme = densityThemeParser.getThemeName();
            version = densityThemeParser.getThemeVersion();
        }

        if ((!TextUtils.isEmpty(skinTheme))) {
            skinTabelName = skinTheme;
            SkinInfo skinInfo = new SkinInfo();
            skinInfo.skinId = skinId;
            skinInfo.version = version;
            DefaultDAO dao = new DefaultDAO(context);
            dao.insertOrUpdateByField(Arrays.asList(skinInfo), new String[]{"version"}, "skinId=?", new String[]{"skinId"});
        } else {
            Log.e("SkinManager", "can't install " + skinTheme + " theme,please check the theme.zip is right");
            if (oldFile.exists()) {
                FileUtil.removeDir(oldFile);
            }
        }
        return skinTabelName;
    }

    /**
     * Deletes the folder getSkinPath(context, tableName) resolves to, if it exists.
     */
    public void removeTheme(Context context, String tableName) {

        String oldThemePath = getSkinPath(context, tableName);
        File oldFile = new File(oldThemePath);
        if (oldFile.exists()) {
            FileUtil.removeDir(oldFile);
        }

    }

    public void useDefaultSkin(Context context) {
    }

    /**
     * No parent is passed, so the layout's root gets no layout params from its XML until it is
     * added to a parent.
     */
    public View layoutInflate(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null, false);
    }

    /**
     * Reads the real density before applyTheme, so the parsing and image scaling triggered there
     * use it. Must run with a context that can provide the window service.
     */
    public void initTheme(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        densityDpi = outMetrics.densityDpi;

        String skinName = getDefaultSkinId(context);
        themePath = getSkinPath(context,skinName);
        applyTheme(context, skinName);
    }

    public Map<String, AnimInfo> animations;

    /**
     * Builds a looping frame animation from the frames of a "frame" definition; other types give
     * null. Frames whose image cannot be loaded are left out, so the result can hold fewer frames
     * than defined.
     */
    public AnimationDrawable getAnimation(Context context, AnimInfo animInfo) {
        AnimationDrawable animationDrawable = null;

        if ("frame".equals(animInfo.type)) {
            animationDrawable = new AnimationDrawable();
            animationDrawable.setOneShot(false);
            for (AnimInfo.Frame frame : animInfo.frames) {
                Drawable drawable = getBitmapDrawable(context, frame.source);
                if (drawable != null) {
                    animationDrawable.addFrame(drawable, frame.duration);
                }
            }
            animationDrawable.setVisible(true, false);
        }
        return animationDrawable;
    }

    /**
     * Sets the animation as the view's background. It logs and returns early when no theme is
     * loaded, the id is empty or unknown, or no drawable could be built.
     */
    public void startAnimation(final View view, String animationId) {
        if (animations == null) {
            Log.e("SkinManager", "the skin has not been initialized");
            return;
        }
        if (TextUtils.isEmpty(animationId)) {
            Log.e("SkinManage", "Can not start animation,the param named animationName is empty");
            return;
        }
        AnimInfo animInfo = animations.get(animationId);
        if (animInfo == null) {
            Log.e("SkinManage", "Can not start animation,has not defined a animation named " + animationId);
            return;
        }

        final AnimationDrawable animationDrawable = getAnimation(view.getContext(), animInfo);

        if (animationDrawable == null) {
            Log.e("SkinManage", "Could not start animation,because of could not produce a animation drawable" +
                    " from you definition,please check you skin xml");
            return;
        }

        if (Build.VERSION.SDK_INT < 16){
            view.setBackgroundDrawable(animationDrawable);
        }else{
            view.setBackground(animationDrawable);
        }



        // Starts the animation on the first pre-draw, once the view is about to be drawn, and then
        // removes the listener so it fires only once. Returning false cancels that single draw
        // pass.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                animationDrawable.start();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }
}
