/* Stand-in for WeChat OpenSDK's PayResp (WeChat is not rebuilt here): the pay result, type 5. */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public static final int TYPE = 5;

    @Override
    public int getType() {
        return TYPE;
    }
}
