// Stand-in for EaseUI's EaseSmileUtils (EaseUI is not served here): the stand-in has no emoji
// pictures, so text stays as typed.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class EaseSmileUtils {
    public static Spannable getSmiledText(Context context, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }
}
