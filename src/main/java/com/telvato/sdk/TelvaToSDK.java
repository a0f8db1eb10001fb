/*
 * Base for a channel SDK: it holds the game's Activity and three settings read from sdk.properties
 * in the assets, and gives every game-facing call and lifecycle hook an empty body for a channel
 * subclass to override. setContext must run before the getters, which return null until then or
 * when a key is missing from the file. Callbacks passed to these default methods are never
 * invoked.
 */
package com.telvato.sdk;

import android.app.Activity;
import android.content.Intent;

import com.telvato.callback.CallbackListener;
import com.telvato.utils.GameUtils;
import com.telvato.vo.ChannelStatisticsVo;
import com.telvato.vo.OrderVo;

import java.util.Map;
import java.util.Properties;

/**
 * 渠道SDK基类: 保存游戏的Activity和SDK配置, 各渠道重写游戏调用的方法
 */
public abstract class TelvaToSDK {

	private Activity context;
	/** 渠道类型 */
	protected String _channelType;
	/** 支付结果通知地址 */
	private String notifyurl;
	/** 订单签名地址 */
	private String orderurl;

	public Activity getContext() {
		return context;
	}

	/** 设置游戏的Activity并读取SDK配置 */
	public void setContext(Activity context) {
		this.context = context;
		// A missing or unreadable file yields empty Properties here, so each field becomes null
		// instead of an exception being thrown.
		Properties properties = GameUtils.loadProperties(context);
		_channelType = properties.getProperty("sdk.channelType");
		notifyurl = properties.getProperty("sdk.notifyurl");
		orderurl = properties.getProperty("sdk.orderurl");
	}

	public String getNotifyurl() {
		return notifyurl;
	}

	public String getOrderurl() {
		return orderurl;
	}

	public String getChannelType() {
		return _channelType;
	}

	public void initialization(CallbackListener<String> callback) {
	}

	public void login(CallbackListener<String> callback) {
	}

	public void pay(Map<String, String> params, CallbackListener<OrderVo> callback) {
	}

	public void logout(boolean flag) {
	}

	public void exit(CallbackListener<String> callback) {
	}

	public void setRoleName(String roleName) {
	}

	public void setChannelStatistics(ChannelStatisticsVo statisticsVo) {
	}

	public void setExtData(String params) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent newIntent) {
	}

	public void onCreate() {
	}

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}
}
