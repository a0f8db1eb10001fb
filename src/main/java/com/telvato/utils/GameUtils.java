/*
 * Shared helpers for the SDK: loading sdk.properties from the assets, a one-second tap guard, an
 * empty-string check, query-string splitting and an exit dialog shown on the TelvaToSDKQin
 * singleton's Activity. The tap guard keeps its last time in a static field, so every caller in
 * the process shares one window.
 */
package com.telvato.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.telvato.callback.CallbackListener;
import com.telvato.sdk.qin.TelvaToSDKQin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GameUtils {
	private static final String TAG = "GameUtils";
	/** SDK配置文件, 在assets中 */
	private static final String PROPERTIES = "sdk.properties";
	/** 两次点击的最小间隔(毫秒) */
	private static final long CLICK_INTERVAL = 1000;
	private static long lastClickTime;

	public static Properties loadProperties(Context context) {
		Properties properties = new Properties();
		// A missing asset or a read error is only logged; the result is then empty or partly
		// loaded, but never null.
		try (InputStream in = context.getAssets().open(PROPERTIES)) {
			properties.load(in);
		} catch (IOException e) {
			Log.e(TAG, "读取" + PROPERTIES + "失败: " + e.getMessage());
		}
		return properties;
	}

	/** 距上次有效点击不足CLICK_INTERVAL时为true */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// E.g. last accepted tap at 5000 ms: a tap at 5800 returns true and keeps 5000, a tap at
		// 6000 returns false and stores 6000; rejected taps never extend the window.
		if (time - lastClickTime < CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** 把 a=1&b=2 拆成键值对, 值不解码 */
	public static Map<String, String> getURLParams(String params) {
		Map<String, String> map = new HashMap<String, String>();
		// A pair with no '=' or with '=' first, such as =x, is dropped; a repeated key keeps its
		// last value; null params throws.
		for (String pair : params.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return map;
	}

	/** 在SDK的Activity上弹出退出框: 确定回调0, 取消回调1 */
	public static void showExitDialog(String title, String message, final CallbackListener<String> callback) {
		// Dismissing with back or a touch outside runs neither button, so the callback may never
		// be called.
		new AlertDialog.Builder(TelvaToSDKQin.getInstance().getContext())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.callback(0, "");
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.callback(1, "");
					}
				})
				.show();
	}
}
