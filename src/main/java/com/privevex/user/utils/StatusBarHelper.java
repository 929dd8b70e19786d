/*
 * Static helpers for status-bar styling and sizing. They cover a reflective lookup of the status
 * bar height with a process-wide cache, a method that sizes a placeholder view to that height, and
 * a round-up conversion from double to int.
 */
package com.privevex.user.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;

import com.xiang.statusbar.StatusBarCompat;
import com.xiang.statusbar.StatusBarUtil;

import java.lang.reflect.Field;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class StatusBarHelper {
        /**
         * Cached height in pixels. A value of 0 means not yet found, so a failed lookup is retried
         * on the next call.
         */
        public static int statusBarHeight = 0;

        /**
         * 获取状态栏高度
         */
        public static int getStatusBarHeight(Context context) {
            // Returns 0 when the dimension cannot be read by reflection.
            int result = 0;
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                // The static field is read through a fresh instance and its value parsed as a
                // resource id, which getDimensionPixelSize converts for this device's density.
                int resId = Integer.parseInt(field.get(o).toString());
                result = context.getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    /**
     * xiang状态栏处理框架调用
     */
    public static void setStatusBarStyle(Activity act, boolean fontColor) {
        StatusBarCompat.translucentStatusBar(act, true);
        StatusBarUtil.StatusBarLightMode(act, fontColor);
    }

    public static void applyStatusBarHeight(Activity act, View myActionBar) {
        if (myActionBar == null) {
            return;
        }
        // Only SCREEN_ORIENTATION_LANDSCAPE takes this branch and sets a fixed 30 pixels. Every
        // other orientation value uses the status bar height, and the existing params object is
        // changed in place.
        if(act.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            ViewGroup.LayoutParams params = myActionBar.getLayoutParams();
            params.height = 30;
        }else {
            ViewGroup.LayoutParams params = myActionBar.getLayoutParams();
            if (statusBarHeight <= 0) {
                statusBarHeight = getStatusBarHeight(act);
            }
            params.height = statusBarHeight;
        }

    }

    /**
     * 向上取整使用方法
     */
    public static int roundUpToInt(double value){
        DecimalFormat decimalFormat = new DecimalFormat("#");
        // UP rounds away from zero, so 2.1 gives 3, -2.1 gives -3 and 4.0 stays 4.
        decimalFormat.setRoundingMode(RoundingMode.UP);
        String rounded = decimalFormat.format(value);
        return Integer.parseInt(rounded);
    }

}
