// Stand-in for Hyphenate's operation callback (io.hyphenate chat SDK is not served here).
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
