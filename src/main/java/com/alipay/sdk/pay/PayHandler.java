/*
 * Runs an Alipay payment in two background steps: payV2 builds an order string and posts it to a
 * signing server on a new thread, then aliSignHandler appends the returned signature and starts a
 * second thread for PayTask.payV2, whose result map reaches mHandler. mHandler reports 0 or 1 to
 * paymentCallback together with ov. Set context, APPID, AlipayNotifyUrl, AlipaySignUrl, ov and
 * paymentCallback before calling payV2. Both handlers bind to the Looper of the thread that builds
 * this object, so create it on a thread with a Looper; the callbacks and Toasts then run there.
 */
package com.alipay.sdk.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.util.OrderInfoUtil2_0;
import com.telvato.callback.CallbackListener;
import com.telvato.sdk.qin.Util;
import com.telvato.vo.OrderVo;

import java.text.DecimalFormat;
import java.util.Map;

public class PayHandler {
    public Activity context;
    public String AlipayNotifyUrl = "";
    public String AlipaySignUrl = "";
    public String APPID = "";
    public OrderVo ov;
    /**
     * Tag that marks a message to mHandler as carrying a payment result map.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    public CallbackListener<OrderVo> paymentCallback;

    /**
     * Handles the result posted by the payment thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    Log.i("AliPay", "++++++++++++++++++++++++++resultStatus:" + resultStatus);
                    Log.i("AliPay", "++++++++++++++++++++++++++resultInfo:" + resultInfo);
                    Log.i("AliPay", "++++++++++++++++++++++++++getMemo:" + payResult.getMemo());
                    // TextUtils.equals also copes with a null status. Only "9000" yields code 0;
                    // any other status, or a missing one, yields 1.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if (paymentCallback != null)
                            paymentCallback.callback(0, ov);
                    } else {
                        if (paymentCallback != null)
                            paymentCallback.callback(1, ov);
                    }
                    break;
                }
            }
        }
    };
    /**
     * Receives the signing outcome. Code 200 means a non-empty response, 201 an empty one and 202
     * an exception; any other code is silently ignored.
     */
    private Handler aliSignHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String sign = bundle.getString("value");
            int code = bundle.getInt("code");
            String orderInfo = bundle.getString("orderInfo");
            if (code == 200) {
                // The response body is appended as the signature without encoding, e.g. orderInfo
                // "a=1&b=2" with sign "XYZ" gives "a=1&b=2&sign=XYZ".
                final String payInfo = orderInfo + "&sign=" + sign;
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(context);
                        Log.i("AliPay", "++++++++++++++++++++++++++payInfo:" + payInfo);
                        // payV2 blocks until the cashier finishes, which is why it runs off the
                        // handler thread; true asks the SDK to show its loading UI.
                        Map<String, String> result = alipay.payV2(payInfo, true);

                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();
            } else if (code == 201) {
                Toast.makeText(context, "服务器请求错误", Toast.LENGTH_SHORT).show();
                if (paymentCallback != null)
                    paymentCallback.callback(1, ov);
            } else if (code == 202) {
                Toast.makeText(context, "异常", Toast.LENGTH_SHORT).show();
                if (paymentCallback != null)
                    paymentCallback.callback(1, ov);
            }
        }
    };

    /**
     * Entry point; it returns at once, and the outcome arrives only through paymentCallback.
     */
    public void payV2(final String orderId, String body, float amount) {

        // Amount formatted with two decimal places
        String money = new DecimalFormat("0.00").format(amount);

        // money is the amount with two decimals, e.g. 12.5f becomes "12.50".
        final String orderInfo = OrderInfoUtil2_0.buildOrderParam(OrderInfoUtil2_0.buildOrderParamMap(APPID, true, orderId, body, AlipayNotifyUrl, money));

        Runnable getAliSignRunnable = new Runnable() {
            @Override
            public void run() {
                int code = 0;
                String response = "";
                try {
                    // Network I/O must stay off the Looper thread; the whole response body is
                    // treated as the signature.
                    byte[] resultBytes = Util.sendPostRequestByForm(AlipaySignUrl, orderInfo);
                    response = new String(resultBytes, "utf-8");
                    if (!response.isEmpty())
                        code = 200;
                    else
                        code = 201;
                } catch (Exception e) {
                    code = 202;
                }
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("value", response);
                bundle.putInt("code", code);
                bundle.putString("orderInfo", orderInfo);
                message.setData(bundle);
                // Sending to aliSignHandler moves the outcome back to the Looper thread, so Toasts
                // and callbacks can touch the UI.
                aliSignHandler.sendMessage(message);
            }
        };

        Thread aliSignThread = new Thread(getAliSignRunnable);
        aliSignThread.start();
    }
}
