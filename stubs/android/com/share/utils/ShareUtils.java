// Stand-in for the company's share module com.share.utils (not public; it shares through Umeng):
// each share is recorded in SHARED, which a test can read, and reported as done.
package com.share.utils;

import android.app.Activity;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareUtils {
    public static final class Shared {
        public final SHARE_MEDIA platform;
        public final String title, content, url;

        Shared(SHARE_MEDIA platform, String title, String content, String url) {
            this.platform = platform;
            this.title = title;
            this.content = content;
            this.url = url;
        }
    }

    /** Everything shared so far, oldest first. */
    public static final List<Shared> SHARED = new CopyOnWriteArrayList<>();

    public static void share(Activity activity, SHARE_MEDIA platform, String title, String content, String url, UMShareListener listener) {
        listener.onStart(platform);
        SHARED.add(new Shared(platform, title, content, url));
        listener.onResult(platform);
    }
}
