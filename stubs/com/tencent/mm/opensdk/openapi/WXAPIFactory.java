/*
 * Stand-in for WeChat OpenSDK's WXAPIFactory (WeChat is not rebuilt here). WeChat counts as
 * installed when the package com.tencent.mm is; a request goes to it by an intent, and the intent
 * it sends back (extras "type" and "errCode") becomes a PayResp.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    public static final String WECHAT = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && id.equals(appId);
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Bundle extras = new Bundle();
                req.toBundle(extras);
                context.startActivity(new Intent(Intent.ACTION_SEND).setPackage(WECHAT).putExtras(extras));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent.getIntExtra("type", 0) != PayResp.TYPE) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra("errCode", -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
