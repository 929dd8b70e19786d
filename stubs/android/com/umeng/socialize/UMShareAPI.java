// Stand-in for Umeng's UMShareAPI (com.umeng share SDK is not served here: sign-in goes through the
// platform's app and Umeng's servers). getPlatformInfo answers onError, unless a test's own call has
// set the identity the platform would return (setTestIdentity), then onComplete with it.
// Callbacks run at once on the calling thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    public static final int ACTION_GET_PROFILE = 2;
    private static final UMShareAPI instance = new UMShareAPI();
    private static volatile Map<String, String> testIdentity;

    public static UMShareAPI get(Context context) {
        return instance;
    }

    /** The user info every platform returns from now on (e.g. openid, unionid, name, gender, iconurl); null for none. */
    public static void setTestIdentity(Map<String, String> identity) {
        testIdentity = identity == null ? null : new HashMap<>(identity);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        Map<String, String> identity = testIdentity;
        if (identity == null) listener.onError(platform, ACTION_GET_PROFILE, new IllegalStateException("no " + platform + " sign-in here"));
        else listener.onComplete(platform, ACTION_GET_PROFILE, new HashMap<>(identity));
    }

    /** The platform apps' results; the stand-in starts none, so there is nothing to pass on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
