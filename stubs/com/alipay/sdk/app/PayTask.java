/*
 * Stand-in for Alipay's PayTask (a billing service, not rebuilt here). Every payment answers
 * unpaid, as the result map that PayResult reads; only test code sets resultStatus otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** 6001: the payer left without paying. */
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "Alipay stand-in: " + resultStatus);
        return result;
    }
}
