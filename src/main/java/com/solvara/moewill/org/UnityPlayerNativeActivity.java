/*
 * Hands the game's Activity to the TelvaToSDKQin singleton when it is created, then forwards each
 * lifecycle callback, new intents and activity results to it. Each override calls super first, so
 * the SDK only sees a state the Activity has already entered. setContext comes before onCreate so
 * the SDK holds the Activity when its own onCreate runs.
 */
package com.solvara.moewill.org;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvato.sdk.qin.TelvaToSDKQin;

/**
 * 游戏主Activity: 把自己交给渠道SDK, 并转发生命周期
 */
public class UnityPlayerNativeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TelvaToSDKQin.getInstance().setContext(this);
		TelvaToSDKQin.getInstance().onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		TelvaToSDKQin.getInstance().onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		TelvaToSDKQin.getInstance().onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TelvaToSDKQin.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		TelvaToSDKQin.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		TelvaToSDKQin.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TelvaToSDKQin.getInstance().onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// onNewIntent does not replace getIntent(); the new intent is only passed on to the SDK.
		super.onNewIntent(intent);
		TelvaToSDKQin.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TelvaToSDKQin.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
