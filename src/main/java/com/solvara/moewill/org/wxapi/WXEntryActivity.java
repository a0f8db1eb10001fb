/*
 * Receives callbacks from the WeChat open SDK: on creation or on a new intent, the activity passes
 * its intent to the IWXAPI taken from TelvaToSDKQin, which then calls onReq or onResp. A pay
 * response reopens UnityPlayerNativeActivity and marks success with 200.
 */
package com.solvara.moewill.org.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.telvato.sdk.qin.TelvaToSDKQin;
import com.solvara.moewill.org.UnityPlayerNativeActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static String TAG = "MicroMsg.WXEntryActivity";
	
    private IWXAPI _api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    _api = TelvaToSDKQin.getInstance().GetWXApi();
	    try{
	    	// Any exception from handling is only printed, so the activity still stays open.
	    	_api.handleIntent(getIntent(), this);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    
	}
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Keeps getIntent returning this newest intent rather than the launching one.
	    setIntent(intent);
	    _api.handleIntent(intent, this);
	}
	
	
	@Override
	public void onResp(BaseResp resp) {
		// type 5 is the WeChat pay response
		if(resp.getType()==5)
		{
			Log.d(TAG, "onPayFinish,errCode="+ resp.errCode);
			if (resp instanceof PayResp) {
				Log.d("WexinPay","isPayResp");
				Intent intent = new Intent(this, UnityPlayerNativeActivity.class);
				// Reuses an existing UnityPlayerNativeActivity in the task, closing activities
				// above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					setResult(200);
					// Only success adds this extra, so a missing qinPayResult means failure or
					// cancel.
					intent.putExtra("qinPayResult", 200);
				}
				startActivity(intent);
			}
		}

		Toast.makeText(this, getString(0) + ", type=" + resp.getType(), Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onReq(BaseReq req) {
		Log.d("WexinPay","isBaseReq");
	}
}
