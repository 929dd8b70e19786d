// Stand-in for ImmersionBar 2.x (com.gyf.barlibrary, not served here): colours the status bar and
// its icons; with a title bar, the content goes under a transparent status bar and the title bar is
// padded down (and made taller when its height is fixed) by the status bar's height, once.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * init sets the status bar colour with Window.setStatusBarColor and sets the light-status-bar
 * flag, which need API 21 and 23. The library also covers older releases, where it uses a
 * translucent status bar. Padding is added once, marked by a tag keyed by the title bar's id.
 */
public class ImmersionBar {
    private final Activity activity;
    private View titleBar;
    private boolean darkFont;
    private int statusBarColorRes;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public static ImmersionBar with(Fragment fragment) {
        return new ImmersionBar(fragment.requireActivity());
    }

    public ImmersionBar titleBar(View view) {
        titleBar = view;
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean dark) {
        darkFont = dark;
        return this;
    }

    public ImmersionBar statusBarColor(int colorRes) {
        statusBarColorRes = colorRes;
        return this;
    }

    public void init() {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarColorRes != 0 ? ContextCompat.getColor(activity, statusBarColorRes) : Color.TRANSPARENT);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (darkFont) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (titleBar != null) flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decor.setSystemUiVisibility(flags);
        if (titleBar != null && titleBar.getTag(titleBar.getId()) == null) padTitleBar();
    }

    private void padTitleBar() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int h = id == 0 ? 0 : activity.getResources().getDimensionPixelSize(id);
        titleBar.setTag(titleBar.getId(), Boolean.TRUE);
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        if (lp != null && lp.height > 0) lp.height += h;
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + h, titleBar.getPaddingRight(), titleBar.getPaddingBottom());
    }
}
