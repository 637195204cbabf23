/*
 * Builds the tabs of a view-pager indicator from a skinnable layout and styles each one from the
 * current skin. The icon is picked by the tab's title, and the text and background by its
 * position.
 */
package com.zenteza.crbtcool.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.HashMap;
import java.util.Map;

public class MainTabPageIndicator extends TabPageIndicator {

    /**
     * Maps each tab view created here to its title.
     */
    private final Map<TabPageIndicator.TabView, String> tabViewCache = new HashMap<TabPageIndicator.TabView, String>();

    public MainTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainTabPageIndicator(Context context) {
        super(context);
    }

    @Override
    public TabPageIndicator.TabView createTabView(String title, int index) {
        // Inflated through SkinManager using the application context, so the tab picks up the
        // active skin's layout.
        TabPageIndicator.TabView tabView = (TabPageIndicator.TabView) SkinManager.getInstance().layoutInflate(ImusicApplication.getInstence(), R.layout.main_tab);
        tabView.init(this, title, index);
        setTabViewSkin(tabView, title, index);
        this.tabViewCache.put(tabView, title);
        return tabView;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * 替换中当前Tab皮肤
     * 
     * @param tv
     */
    private void setTabViewSkin(TabPageIndicator.TabView tv, final String tab, int index) {
        ResManager resMgr = ResManager.getInstance(this.getContext());
        // 左侧图标
        ImageView icon = (ImageView) tv.findViewById(R.id.imgMainTab);
        // Only the "mine" and "fun_place" titles get an icon from the skin; other titles keep the
        // icon from the layout.
        if (getContext().getString(R.string.mine).equals(tab)) {
            // 我的音乐
            SkinManager.getInstance().setStyle(icon, "main_tab_my");
        } else if (getContext().getString(R.string.fun_place).equals(tab)) {
            // 乐现场
            icon.setImageDrawable(resMgr.getDrawable(R.drawable.main_tab_other));
        }
        // 右侧文字
        TextView txtTab = (TextView) tv.findViewById(android.R.id.text1);
        // Index 0 gets the left style. An index equal to the indicator's child count at the time
        // this tab is created gets the right style, and every other index gets the center style.
        if (index == 0) {
            SkinManager.getInstance().setStyle(txtTab, "MENU_FIRST_LEFT__TXT");
            SkinManager.getInstance().setStyle(tv, "MENU_FIRST_LEFT__BG");
        } else if (index == this.getChildCount()) {
            SkinManager.getInstance().setStyle(txtTab, "MENU_FIRST_RIGHT__TXT");
            SkinManager.getInstance().setStyle(tv, "MENU_FIRST_RIGHT__BG");
        } else {
            SkinManager.getInstance().setStyle(txtTab, "MENU_FIRST_CENTER__TXT");
            SkinManager.getInstance().setStyle(tv, "MENU_FIRST_CENTER__BG");
        }
    }
}
