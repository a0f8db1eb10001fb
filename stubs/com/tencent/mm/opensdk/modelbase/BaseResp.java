/* Stand-in for WeChat OpenSDK's BaseResp (WeChat is not rebuilt here): WeChat's answer. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    public abstract int getType();

    public static class ErrCode {
        public static final int ERR_OK = 0;
    }
}
