/*
 * Builds the parameters of an Alipay app-pay order and joins them into the string that is signed
 * and sent. buildOrderParamMap puts the goods fields into a JSON biz_content and adds the request
 * fields, with a timestamp taken at call time. buildOrderParam then sorts that map by key and
 * URL-encodes each value. Call them in that order, and add any extra field to the map before
 * joining, since the string only holds what the map held then.
 */
package com.alipay.sdk.pay.util;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 支付宝 app 支付的订单参数
 */
public class OrderInfoUtil2_0 {

    /**
     * @param orderId 游戏订单号, 即 out_trade_no
     * @param body  商品名
     * @param money 金额(元), 两位小数
     */
    public static Map<String, String> buildOrderParamMap(String app_id, boolean rsa2, String orderId, String body, String notifyUrl, String money) {
        JSONObject biz = new JSONObject();
        biz.put("out_trade_no", orderId);
        // subject and body both carry the goods name.
        biz.put("subject", body);
        biz.put("body", body);
        biz.put("total_amount", money);
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        biz.put("timeout_express", "30m");

        Map<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("app_id", app_id);
        keyValues.put("biz_content", biz.toJSONString());
        keyValues.put("charset", "utf-8");
        keyValues.put("method", "alipay.trade.app.pay");
        keyValues.put("notify_url", notifyUrl);
        keyValues.put("sign_type", rsa2 ? "RSA2" : "RSA");
        // Locale.US keeps the digits ASCII whatever the device language; the time is in the
        // device's default time zone.
        keyValues.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        keyValues.put("version", "1.0");
        return keyValues;
    }

    /** 按键排序拼成 key=value&..., 值做 URL 编码; 即签名并发送的订单信息 */
    public static String buildOrderParam(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy orders keys by String order, e.g. app_id, biz_content, charset, method,
        // and leaves the caller's map unchanged; keys are not encoded, and a null value, such as a
        // missing notify_url, makes URLEncoder.encode throw NullPointerException.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java guarantees UTF-8, so this branch is not reached in practice.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
}
