package com.bratania.inc.gema.takbir2018;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
public class ThemeUtils {

    /** The colour an attribute of the context's theme gives, 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource an attribute of the context's theme refers to, 0 when unresolved. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** A context themed like the activity of that class; the context itself for any other class. */
    public static Context themeForClassName(Context context, String className) {
        try {
            int theme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            return theme != 0 ? new ContextThemeWrapper(context, theme) : context;
        } catch (PackageManager.NameNotFoundException e) {
            return context;
        }
    }

    /** The primary text colour of a (toolbar) theme. */
    public static int getThemeColor(Context context, int themeRes) {
        return resolveColor(new ContextThemeWrapper(context, themeRes), android.R.attr.textColorPrimary);
    }

    /** Active controls take the theme's text colour as it is. */
    public static int getActiveColor(int themeColor) {
        return themeColor;
    }

    /** Inactive controls take the theme's text colour at half strength, or the active colour. */
    public static int getInactiveColor(int themeColor, int activeColor) {
        return themeColor != 0 ? (themeColor & 0x00FFFFFF) | 0x80000000 : activeColor;
    }
}
