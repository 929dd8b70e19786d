// Stand-in for the status-bar helper com.xiang.statusbar (source unknown, not public): dark or light
// status-bar icons.
package com.xiang.statusbar;

import android.app.Activity;
import android.view.View;

public class StatusBarUtil {
    public static void StatusBarLightMode(Activity activity, boolean darkIcons) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(darkIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
