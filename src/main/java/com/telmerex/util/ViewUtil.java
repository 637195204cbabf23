/*
 * Builds color and drawable state lists for views, converts between dp and pixels using the
 * display density, and sets margins on a view. Both state-list builders put their most specific
 * state sets first, because Android uses the first entry that matches a view's current states. The
 * empty set placed last acts as the fallback.
 */
package com.telmerex.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

public class ViewUtil {
    /**
     * 创建ColorStateList
     */
    public static ColorStateList createColorStateList(int normal, int pressed, int focused, int unable,
            int windowFocuse) {
        // colors[i] pairs with states[i], and matching stops at the first set that fits. A pressed
        // enabled view gets pressed even if it is also focused, and a selected enabled view gets
        // focused. A disabled, unfocused view in a focused window falls through to
        // state_window_focused and gets windowFocuse.
        int[] colors = new int[] { pressed, focused, unable, normal, unable, windowFocuse, normal };
        int[][] states = new int[7][];
        states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
        states[1] = new int[] { android.R.attr.state_selected, android.R.attr.state_enabled };
        states[2] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
        states[3] = new int[] { android.R.attr.state_enabled };
        states[4] = new int[] { android.R.attr.state_focused };
        states[5] = new int[] { android.R.attr.state_window_focused };
        // The empty set matches any state, so normal is the fallback.
        states[6] = new int[] {};
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     * 
     * @param dipValue
     * @return
     */
    public static int dip2px(Context context, int dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5px. Negative results truncate toward zero instead.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 创建StateListDrawable
     */
    public static StateListDrawable newSelector(Context context, int idNormal, int idPressed, int idFocused, int idUnable) {
        // -1 marks a state with no drawable; any other id is loaded from resources.
        Drawable normal = idNormal == -1 ? null : context.getResources().getDrawable(idNormal);
        Drawable pressed = idPressed == -1 ? null : context.getResources().getDrawable(idPressed);
        Drawable focused = idFocused == -1 ? null : context.getResources().getDrawable(idFocused);
        Drawable unable = idUnable == -1 ? null : context.getResources().getDrawable(idUnable);
        return newSelector(normal, pressed, focused, unable);
    }

    /**
     * 创建StateListDrawable
     */
    public static StateListDrawable newSelector(Drawable idNormal, Drawable idPressed, Drawable idFocused, Drawable idUnable) {
        StateListDrawable bg = new StateListDrawable();
        Drawable normal = idNormal;
        Drawable pressed = idPressed;
        Drawable focused = idFocused;
        Drawable unable = idUnable;
        // This uses the same first-match order as createColorStateList. Pressed must come before
        // the plain enabled entry, or it would never be chosen.
        bg.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
        bg.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, focused);
        bg.addState(new int[] { android.R.attr.state_enabled }, normal);
        bg.addState(new int[] { android.R.attr.state_focused }, focused);
        // The unable drawable is attached to state_window_focused, which a view reaches when it is
        // neither enabled nor focused while its window has focus.
        bg.addState(new int[] { android.R.attr.state_window_focused }, unable);
        // Base
        bg.addState(new int[] {}, normal);
        return bg;
    }

    /**
     * 将px值转换为dip或dp值
     * 
     * @param px
     * @return
     */
    public static int px2dip(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounded the same way as dip2px: 15px at density 2 gives 7.5 + 0.5 = 8dp.
        return (int) (px / scale + 0.5f);
    }

    // / <summary>
    // / 设置控件的边距
    // / </summary>
    public static void setMargin(View view, int left, int top, int right, int bottom) {
        // Does nothing when the view is null or its layout params carry no margins. Otherwise the
        // existing params object is changed in place, and no layout request is made here.
        if (view != null && view.getLayoutParams() != null
                && view.getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams) {
            android.view.ViewGroup.MarginLayoutParams rparams = ((android.view.ViewGroup.MarginLayoutParams) view
                    .getLayoutParams());
            rparams.setMargins(left, top, right, bottom);
        }
    }
}
