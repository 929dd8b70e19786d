// Stand-in for the company's EaseUI EaseUserUtils (EaseUI is not served here): shows a chat user by
// the user name; the avatar view keeps what its layout shows (no profile service stands behind it).
package com.hyphenate.easeui.utils;

import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class EaseUserUtils {
    public static void setUserInfo(String username, TextView nameView, SimpleDraweeView avatarView) {
        if (nameView != null) nameView.setText(username);
    }
}
