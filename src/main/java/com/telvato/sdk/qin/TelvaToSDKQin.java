/*
 * Adapts the base TelvaToSDK to one channel as a lazily created singleton that reports to the
 * game's callbacks. initialization reads the sub-channel and builds the WeChat API. setExtData
 * parses URL-style extra data, which pay later reads for its notify URL and the WeChat order
 * channel. pay turns item parameters into an OrderVo and hands it to Alipay through PayHandler, or
 * to WeChat Pay through a background HTTP fetch whose result goes to handler. Both pay paths and
 * the handler share the payment callback and the current OrderVo, so each new pay replaces them.
 * Role statistics are kept, and logged as JSON when set and again on exit.
 */
package com.telvato.sdk.qin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.pay.PayHandler;
import com.telvato.callback.CallbackListener;
import com.telvato.sdk.TelvaToSDK;
import com.telvato.utils.GameUtils;
import com.telvato.utils.SmallUtils;
import com.telvato.vo.ChannelStatisticsVo;
import com.telvato.vo.OrderVo;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TelvaToSDKQin extends TelvaToSDK {

	private static final String TAG = "TelvaToSDKZshd";


	private PayHandler payHandler;


	//微信
	private IWXAPI _api;
	private String _weixin_appid;
	private String _weixin_mchid;			
	/** 获取微信支付订单的地址*/
	private String _weixin_getOrderUrl;	
	/**
	 * Created on the first getInstance call; the private constructor makes getInstance the only
	 * way to get the adapter.
	 */
	private static TelvaToSDKQin instance;
	
	/**
	 * When true, exit shows no confirmation dialog.
	 */
	public static boolean hasExitBox=false;

	//游戏开放平台分配的ID
	private String cpid = "YOUR_CP_ID";
	//游戏开放平台分配的游戏ID
	private String gameid = "YOUR_GAME_ID";
	//游戏开放平台分配的游戏密钥
	private String gamekey = "YOUR_GAME_KEY";
	//游戏名称
	private String gamename = "bwqst";
	/**
	 * Read from sdk.subChannel during initialization and appended to the channel type.
	 */
	private String subChannel = ""; //秦pro分包.用来分包标识
	/**
	 * Order of the latest pay call; it is passed to every payment callback, including the WeChat
	 * failures reported later from the handler.
	 */
	private OrderVo ov ;

	/** 初始化回调 */
	private CallbackListener<String> initCallback = null;
	/** 登录回调 */
	private CallbackListener<String> loginCallback = null;
	/** 支付回调 */
	private CallbackListener<OrderVo> paymentCallback = null;

	/** 退出回调 */
	private CallbackListener<String> exitCallbackListener = null;


	/**
	 * Pairs parsed by setExtData; null until that is called, so pay then falls back to the SDK
	 * notify URL.
	 */
	private Map<String, String> extData;

	public static  boolean skdkOutInitLaunch=false;  ///外部处理的开屏

	/**
	 * 单例模式
	 */
	public static TelvaToSDKQin getInstance() {
		if (instance == null) {
			instance = new TelvaToSDKQin();
		}
		return instance;
	}
	/**
	 *SDK初始化
	 */
	@Override
	public void initialization(final CallbackListener<String> callback) {
		// The parent runs first; with no Context set, this reports code 1 and stops before any
		// field is set.
		super.initialization(callback);
		if(getContext() == null) {
			Log.e(TAG,"初始化失败! 请先设置Context");
			if (callback!=null){
				callback.callback(1, "");
			}
			return ;
		}
		// 初始化
		subChannel=GameUtils.loadProperties(getContext()).getProperty("sdk.subChannel");
		// Must happen before any WeChat payment, since StartWeixinPay and the handler use _api
		// without building it.
		_api=GetWXApi();
		initCallback = callback;

		if (initCallback != null) {
			initCallback.callback(0, "");
		}

	}

	/**
	 * 登录
	 */
	@Override
	public void login(final CallbackListener<String> callback) {
		super.login(callback);
		// Only stored here; logout later reports code 4 through it.
		loginCallback = callback;
	}


	/**
	 *支付
	 */
	@Override
	public void pay(final Map<String, String> params, final CallbackListener<OrderVo> callback) {
		super.pay(params, callback);
		// Stored before the checks below, so even an ignored tap replaces the callback that later
		// results use.
		paymentCallback = callback;
		// A rapid repeat tap returns without calling any callback.
		if (GameUtils.isFastDoubleClick()){
			Log.e(TAG,"两次点击相差时间太近");
			return ;
		}

		if (params == null || params.isEmpty() ) {
			return;
		}
		String orderId = params.get("orderId");
		if (GameUtils.isEmpty(orderId)) {
			// A missing order id is replaced by a random UUID, so the order still has an id.
			orderId = UUID.randomUUID().toString();
		}
		String itemName = params.get("itemName");
		if (itemName == null) {
			itemName = "";
		}

		String price = params.get("itemUnitPrice");
		if (GameUtils.isEmpty(price)) {
			price = "0";
		}
		// A price that is not a number throws NumberFormatException out of pay; an empty price
		// counts as 0.
		float itemUnitPrice = Float.parseFloat(price);
		String itemCount = params.get("itemCount");
		if (GameUtils.isEmpty(itemCount)) {
			itemCount = "1";
		}

		String itemId = params.get("itemId");
		if (GameUtils.isEmpty(itemId)) {
			itemId = "0";
		}
		int payType=1;
		// payType stays 1 (Alipay) unless the custom JSON holds a payType; any parse error,
		// including a non-numeric value, also gives 1.
		try {
			com.alibaba.fastjson.JSONObject jsonObject= JSON.parseObject(params.get("custom"));
			if (jsonObject!=null){
				if (jsonObject.containsKey("group")){
					String group=jsonObject.get("group").toString();
				}

				if (jsonObject.containsKey("payType")){
					payType=Integer.parseInt(jsonObject.get("payType").toString());
				}
			}

		} catch (Exception e) {
			payType=1;
		}
		// Example: price "6" and count "2" give a total of 12.0 yuan.
		float totalPrice = itemUnitPrice * Float.parseFloat(itemCount);

		ov = new OrderVo();
		ov.setOrderAmount(totalPrice);
		ov.setOrderId(orderId);

		String url=null;

		// A paycallback entry in extData is URL-decoded (for example %2F becomes /) and used as
		// the notify URL.
		if (extData!=null&&extData.containsKey("paycallback")){
			try {
				url = URLDecoder.decode(extData.get("paycallback"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e(TAG,"ERROR:url");
			}
			Log.e(TAG,"url:"+url);
		}

		// If there was no entry, decoding failed, or the result was empty, the SDK's own notify
		// URL is used.
		if (url==null||url.length()==0){
			url=this.getNotifyurl();
			Log.e(TAG,"notifyUrl:"+url);
		}


		Log.e(TAG,"payType:"+payType);
		// A payType other than 1 or 2 matches no case, so nothing is paid and no callback fires.
		switch (payType){
			case 2:
				// Converts yuan to fen, e.g. 12.0 becomes 1200, rounded to the nearest fen.
				StartWeixinPay(orderId,Math.round(totalPrice*100));   ///微信支付是单位是分,前端传的是元,所以转换下
				break;
			case 1:


				// PayHandler is built only on the first Alipay payment. Its sign URL and app id stay
				// fixed after that; each payment sets its callback, notify URL and ov.
				if (payHandler == null) {

					// The properties are read only here, for alipay.id.
					Properties mProperties = GameUtils.loadProperties(getContext());


					payHandler = new PayHandler();
					payHandler.context = getContext();


					/**支付宝  start*/
					payHandler.AlipaySignUrl = this.getOrderurl();

					payHandler.APPID = mProperties.getProperty("alipay.id");

				}
				payHandler.paymentCallback = this.paymentCallback;
				payHandler.AlipayNotifyUrl = url;
				payHandler.ov=ov;
				// payV2 gets the amount in yuan, while the WeChat path gets fen.
				payHandler.payV2(orderId, itemName, totalPrice);

				break;
		}


	}

	/**
	 * 登出
	 */
	@Override
	public void logout(boolean flag) {
		super.logout(flag);
		// Code 4 reaches the game only if login stored a callback earlier.
		if(loginCallback != null)
			loginCallback.callback(4, "");

	}
	/**
	 * Last statistics from setChannelStatistics; exit and setRoleName read it, and it is null
	 * until the first call.
	 */
	private ChannelStatisticsVo mStatisticsVo;
	/**
	 *退出游戏
	 */
	@Override
	public void exit(final CallbackListener<String> callback) {
		super.exit(callback);

		// Same JSON shape as setChannelStatistics, with sceneValue fixed at 3 for exit.
		if(mStatisticsVo != null){
			String jsonStr = "{\"ingot\":\"" + mStatisticsVo.diamond + "\",";
			jsonStr +="\"playerId\":\"" + mStatisticsVo.roleId+ "\",";
			jsonStr +="\"factionName\":\"" + mStatisticsVo.guildName+ "\",";
			jsonStr +="\"vipLevel\":\"" + mStatisticsVo.vip + "\",";
			jsonStr +="\"serverName\":\"" + mStatisticsVo.zoneName + "\",";
			jsonStr +="\"playerLevel\":\"" + mStatisticsVo.roleLevel + "\",";
			jsonStr +="\"serverId\":\"" + mStatisticsVo.zoneId + "\",";
			jsonStr +="\"playerName\":\"" + mStatisticsVo.roleName + "\",";
			jsonStr +="\"roleCTime\":\"" + mStatisticsVo.roleCreateTime + "\",";
			jsonStr +="\"sceneValue\":\"" + "3" + "\"}";
			Log.e(TAG,jsonStr);
		}
		// With hasExitBox set, this method neither shows a dialog nor calls the callback itself.
		if (hasExitBox){

		}else {
			// The callback is handed to the dialog that GameUtils shows.
			GameUtils.showExitDialog("提示", "确认退出游戏?", callback);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 *生命周期相关
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// A missing extra reads as 0; a value of 200 is only logged and no payment callback fires.
		if (newIntent.getIntExtra("qinPayResult", 0) == 200) {
			Log.e(TAG, "onNewIntent:qinPayResult:200");
		}
	}

	@Override
	public void onCreate() {

		// SmallUtils and the permission request run before the parent's onCreate, and the window
		// layout is set after it.
		SmallUtils.init(getContext().getApplication());
		requestPermission();
		super.onCreate();
		setFullScreenWindowLayout(getContext().getWindow());

	}
	public void setFullScreenWindowLayout(Window window ) {
		// P版本及以上使用
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			WindowManager.LayoutParams params = window.getAttributes();
			// 设置刘海区域可用
			params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(params);

		}
	}
	@Override
	public String getChannelType() {
		// Example: channel type "abc" with sub-channel "p1" gives "abc~p1".
		return _channelType+"~"+subChannel;
	}

	public void requestPermission() {
		// If any one of the six permissions is missing, all six are requested together with
		// request code 100.
		if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
				|| PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
				|| PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
				|| PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.INTERNET,
			}, 100);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each lifecycle hook here calls the parent first, then returns early when no Context is
		// set; none adds work of its own.
		if(getContext() == null) {

			return ;
		}


	}

	@Override
	public void onRestart() {
		super.onRestart();
		if(getContext() == null) {

			return ;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getContext() == null) {

			return ;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if(getContext() == null) {

			return ;
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		if(getContext() == null) {

			return ;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(getContext() == null) {

			return ;
		}

	}

	/**
	 * 设置角色名
	 */
	@Override
	public void setRoleName(String roleName) {
		super.setRoleName(roleName);
		// Only updates the stored statistics; before setChannelStatistics is called there is
		// nothing to update.
		if(mStatisticsVo != null){
			mStatisticsVo.roleName = roleName;
		}
	}


	/**
	 * 记录角色统计信息并输出日志
	 * @param statisticsVo
	 */
	@Override
	public void setChannelStatistics(ChannelStatisticsVo statisticsVo) {
		super.setChannelStatistics(statisticsVo);
		// Stored even for types that are not logged, so exit and setRoleName always see the latest
		// one.
		mStatisticsVo = statisticsVo;

		// Types 1, 2 and 3 map to sceneValue 0, 1 and 2; other types are stored but not logged.
		if(statisticsVo.type == 1 || statisticsVo.type == 3 || statisticsVo.type == 2){
			String sceneValue = "0";
			if(statisticsVo.type == 2){
				sceneValue = "1";
			}else if(statisticsVo.type == 3){
				sceneValue = "2";
			}

			String jsonStr = "{\"ingot\":\"" + mStatisticsVo.diamond + "\",";
			jsonStr +="\"playerId\":\"" + mStatisticsVo.roleId+ "\",";
			jsonStr +="\"factionName\":\"" + mStatisticsVo.guildName+ "\",";
			jsonStr +="\"vipLevel\":\"" + mStatisticsVo.vip + "\",";
			jsonStr +="\"serverName\":\"" + mStatisticsVo.zoneName + "\",";
			jsonStr +="\"playerLevel\":\"" + mStatisticsVo.roleLevel + "\",";
			jsonStr +="\"serverId\":\"" + mStatisticsVo.zoneId + "\",";
			jsonStr +="\"playerName\":\"" + mStatisticsVo.roleName + "\",";
			jsonStr +="\"roleCTime\":\"" + mStatisticsVo.roleCreateTime + "\",";
			jsonStr +="\"sceneValue\":\"" + sceneValue + "\"}";

			Log.e(TAG,jsonStr);
		}
	}


	/**
	 * 自定义数据(URL参数格式),从中读取loginChannel
	 * @param params
	 */
	@Override
	public void setExtData(String params) {
		super.setExtData(params);
		// Replaces any earlier map; if the loginChannel key is absent, the WeChat order URL gets
		// the text "null" as its channel.
		extData = GameUtils.getURLParams(params);
		_loginChannel = extData.get("loginChannel");
	}


	private TelvaToSDKQin(){ }

	private String _loginChannel;

	/** 处理服务器返回的微信支付参数并调起微信支付 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String value = data.getString("value");
			int code = data.getInt("code");
			String orderId = data.getString("orderId");
			// Codes come from StartWeixinPay: 200 means a body was fetched, 202 an empty response,
			// and 203 an exception; any other code does nothing.
			if (code == 200) {
				Log.e("get server pay params:", value);
				try {
					JSONObject json = new JSONObject(value);
					// A retcode key marks a server error, which is shown with retmsg and reported
					// as a failure.
					if (!json.has("retcode")) {
						PayReq req = new PayReq();
						req.appId = json.getString("appid");
						req.partnerId = json.getString("partnerid");
						req.prepayId = json.getString("prepayid");
						req.nonceStr = json.getString("noncestr");
						req.timeStamp = json.getString("timestamp");
						req.packageValue = json.getString("package");
						req.sign = json.getString("sign");
						req.extData = orderId;
						Toast.makeText(getContext(), "正在调起支付", Toast.LENGTH_SHORT).show();
						// The result of sendReq is only logged; neither outcome calls the payment
						// callback here.
						if (_api.sendReq(req)) {
							Log.d("WexinPay", "调起成功");
						} else {
							Log.d("WexinPay", "调起失败");
						}
					} else {
						Toast.makeText(getContext(), "返回错误" + json.getString("retmsg"), Toast.LENGTH_SHORT).show();
						payFailed();
					}
				} catch (JSONException e) {
					Toast.makeText(getContext(), "json解析錯誤", Toast.LENGTH_SHORT).show();
					payFailed();
				}
			} else if (code == 202) {
				Toast.makeText(getContext(), "服务器请求错误", Toast.LENGTH_SHORT).show();
				payFailed();
			} else if (code == 203) {
				Toast.makeText(getContext(), "异常", Toast.LENGTH_SHORT).show();
				payFailed();
			}
		}

		/** 获取订单失败: 支付回调收到1 */
		private void payFailed() {
			// Reports code 1 with the OrderVo of the latest pay call.
			if (paymentCallback != null) {
				paymentCallback.callback(1, ov);
			}
		}
	};

	public IWXAPI GetWXApi() {
		// Reads the WeChat app id, merchant id and order URL once; later calls return the cached
		// API.
		if (_api == null) {
			Properties mProperties = GameUtils.loadProperties(getContext());
			_weixin_appid = mProperties.getProperty("weixin.appid");
			_weixin_getOrderUrl = mProperties.getProperty("wxgetorder.url");
			_weixin_mchid = mProperties.getProperty("weixin.mchid");
			_api = WXAPIFactory.createWXAPI(getContext(), _weixin_appid, false);
			_api.registerApp(_weixin_appid);
		}
		return _api;
	}

	/**
	 * 微信支付: 在子线程向服务器获取订单参数, 结果交给handler处理
	 * @param orderId 订单号
	 * @param fee 金额, 单位分
	 */
	private void StartWeixinPay(final String orderId, final int fee) {
		// Without the WeChat app installed, this reports code 2 and fetches nothing.
		if (!_api.isWXAppInstalled()) {
			Toast.makeText(getContext(), "请先安装微信", Toast.LENGTH_SHORT).show();
			if (paymentCallback != null) {
				paymentCallback.callback(2, ov);
			}
			return;
		}
		Toast.makeText(getContext(), "获取订单中...", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String value = "";
				// Example: orderId A1 and fee 1200 give the order URL followed by
				// ?orderId=A1&fee=1200&channel= and the login channel.
				String url = _weixin_getOrderUrl + "?orderId=" + orderId + "&fee=" + fee
						+ "&channel=" + _loginChannel;
				int code;
				try {
					byte[] buf = Util.getHtmlByteArray(url);
					if (buf != null && buf.length > 0) {
						// Decoded with the platform default charset.
						value = new String(buf);
						code = 200;
					} else {
						Log.d("PAY_GET", "服务器请求错误");
						code = 202;
					}
				} catch (Exception e) {
					Log.e("PAY_GET", "异常：" + e.getMessage());
					code = 203;
				}
				// The result goes back through handler, so parsing and the payment request happen
				// on the handler's thread, not on this worker.
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("value", value);
				bundle.putInt("code", code);
				bundle.putString("orderId", orderId);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}).start();
	}

	public void test(String xx){

	}

}
