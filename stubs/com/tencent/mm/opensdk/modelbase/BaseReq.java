/* Stand-in for WeChat OpenSDK's BaseReq (WeChat is not rebuilt here): a request sent to WeChat. */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    /** Writes the request into the extras of the intent that goes to WeChat. */
    public abstract void toBundle(Bundle bundle);
}
