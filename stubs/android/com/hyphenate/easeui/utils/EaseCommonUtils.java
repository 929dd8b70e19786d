// Stand-in for EaseUI's EaseCommonUtils (EaseUI is not served here): a one-line digest of a message.
package com.hyphenate.easeui.utils;

import android.content.Context;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

public class EaseCommonUtils {
    /** The text of a text message, "[位置]" and the address of a location, "[图片]" for a picture. */
    public static String getMessageDigest(EMMessage message, Context context) {
        if (message == null) return "";
        switch (message.getType()) {
            case TXT:
                return ((EMTextMessageBody) message.getBody()).getMessage();
            case LOCATION:
                return "[位置]" + ((EMLocationMessageBody) message.getBody()).getAddress();
            default:
                return "[图片]";
        }
    }
}
