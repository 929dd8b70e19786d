// Stand-in for Alipay's PayTask (com.alipay.sdk is not served here; it is a billing service).
// payV2 answers "6001" (cancelled by the user) unless a test's own call has set payments to
// succeed (setPaid(true)), then "9000". The order info asked for is kept for the test to read.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paid;
    private static volatile String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    public static void setPaid(boolean succeed) {
        paid = succeed;
    }

    /** The order info of the last payment asked for; null before any. */
    public static String getLastOrderInfo() {
        return lastOrderInfo;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        lastOrderInfo = orderInfo;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "" : "用户取消");
        result.put("result", paid ? orderInfo : "");
        return result;
    }
}
