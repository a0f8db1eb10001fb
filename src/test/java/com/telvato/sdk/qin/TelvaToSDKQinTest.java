/*
 * Robolectric tests of the channel SDK singleton, one behaviour per test, from start-up
 * permissions through both payment channels to the exit dialog. setUp resets the singleton, the
 * tap guard and the stub Alipay status through reflection, because these statics outlive a test,
 * and only then builds the Activity and starts the stub pay server; tearDown stops the server so
 * its port is free again. await polls instead of sleeping a fixed time, since payments answer from
 * worker threads and the main looper.
 */
package com.telvato.sdk.qin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.PayHandler;
import com.solvara.moewill.org.UnityPlayerNativeActivity;
import com.solvara.moewill.org.wxapi.WXEntryActivity;
import com.solvara.moewill.server.PayServer;
import com.telvato.callback.CallbackListener;
import com.telvato.utils.GameUtils;
import com.telvato.vo.ChannelStatisticsVo;
import com.telvato.vo.OrderVo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TelvaToSDKQinTest {

	/** Keeps the last answer of a callback. */
	public static class Answer<T> implements CallbackListener<T> {
		public Integer code;
		public T data;

		@Override
		public void callback(int code, T data) {
			this.code = code;
			this.data = data;
		}
	}

	private ActivityController<UnityPlayerNativeActivity> controller;
	private TelvaToSDKQin sdk;
	private PayServer server;

	/** Lets worker threads and the main looper run until done holds, for five seconds at most. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of a 10 ms sleep and a main-looper idle give the five seconds; on timeout it
		// returns quietly and the next assertion reports the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * A wrong field name throws NoSuchFieldException, which fails the test in setUp.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Before
	public void setUp() throws Exception {
		// The singleton is cleared before the Activity is built, so the new Activity hands itself
		// to a fresh instance.
		setStatic(TelvaToSDKQin.class, "instance", null);
		setStatic(GameUtils.class, "lastClickTime", 0L);
		// 6001 is the stub's unpaid answer; tests that need a paid result set 9000 themselves.
		setStatic(PayTask.class, "resultStatus", "6001");
		// False so exit shows its dialog; the exit test sets it true to check that none appears.
		TelvaToSDKQin.hasExitBox = false;
		controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		sdk = TelvaToSDKQin.getInstance();
		server = new PayServer(GameUtils.loadProperties(controller.get()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Map<String, String> order(String orderId, String price, String count, String custom) {
		Map<String, String> params = new HashMap<>();
		params.put("orderId", orderId);
		params.put("itemName", "钻石");
		params.put("itemUnitPrice", price);
		params.put("itemCount", count);
		params.put("custom", custom);
		return params;
	}

	private static boolean logged(String text) {
		// Looks only at messages under the tag TelvaToSDKZshd.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TelvaToSDKZshd")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		shadowOf(controller.get().getPackageManager()).installPackage(info);
	}

	@Test
	public void startRequestsAllPermissionsAndLaysOutFullScreen() {
		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		assertEquals(100, request.requestCode);
		assertEquals(6, request.requestedPermissions.length);
		assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
				controller.get().getWindow().getAttributes().layoutInDisplayCutoutMode);
	}

	@Test
	public void initializationAnswersZeroWithTheActivityAndOneWithout() throws Exception {
		Answer<String> answer = new Answer<>();
		sdk.initialization(answer);
		assertEquals(Integer.valueOf(0), answer.code);

		// The new instance never got setContext, so it has no Activity, and the test expects it to
		// answer 1.
		setStatic(TelvaToSDKQin.class, "instance", null);
		TelvaToSDKQin.getInstance().initialization(answer);
		assertEquals(Integer.valueOf(1), answer.code);
	}

	@Test
	public void channelTypeJoinsTypeAndSubChannel() {
		// Before initialization only the type and the ~ separator are present; initialization
		// appends the sub-channel.
		assertEquals("qin~", sdk.getChannelType());
		sdk.initialization(null);
		assertEquals("qin~qinpro", sdk.getChannelType());
	}

	@Test
	public void logoutAnswersTheLoginCallbackWithFour() {
		Answer<String> login = new Answer<>();
		sdk.login(login);
		// login alone does not answer; its callback is kept and answered with 4 by logout.
		assertNull(login.code);
		sdk.logout(true);
		assertEquals(Integer.valueOf(4), login.code);
	}

	@Test
	public void extDataPayCallbackBecomesTheDecodedNotifyUrl() throws Exception {
		// The notify_url in the request equals this percent-encoded input, since the SDK is
		// expected to decode it once and buildOrderParam encodes it again.
		sdk.setExtData("loginChannel=taptap&paycallback=http%3A%2F%2Fgame.test%2Fnotify%3Fa%3D1");
		Answer<OrderVo> answer = new Answer<>();
		sdk.pay(order("A1", "6", "1", null), answer);
		await(() -> answer.code != null);
		assertTrue(server.lastRequest.contains("notify_url=http%3A%2F%2Fgame.test%2Fnotify%3Fa%3D1&"));
	}

	@Test
	public void extDataWithoutPayCallbackUsesTheNotifyUrl() throws Exception {
		sdk.setExtData("loginChannel=taptap");
		Answer<OrderVo> answer = new Answer<>();
		// Empty custom JSON still means Alipay, and without paycallback the notify URL comes from
		// the properties.
		sdk.pay(order("A1", "6", "1", "{}"), answer);
		await(() -> answer.code != null);
		assertTrue(server.lastRequest.contains("notify_url=http%3A%2F%2F127.0.0.1%3A18765%2Falipay%2Fnotify&"));
	}

	@Test
	public void statisticsLogTypesOneToThreeAndRoleNameChangesTheVo() {
		ChannelStatisticsVo vo = new ChannelStatisticsVo();
		vo.type = 2;
		vo.roleName = "old";
		sdk.setChannelStatistics(vo);
		// Type 2 is expected to log sceneValue 1, with the unset create time written as the text
		// null.
		assertTrue(logged("\"playerName\":\"old\",\"roleCTime\":\"null\",\"sceneValue\":\"1\""));

		// Type 4 is outside 1 to 3 and logs nothing; setRoleName then edits the kept vo in place
		// without a new log.
		vo.type = 4;
		sdk.setChannelStatistics(vo);
		sdk.setRoleName("new");
		assertEquals("new", vo.roleName);
		assertFalse(logged("\"new\""));
	}

	@Test
	public void alipayPaysTheTotalAndAnswersUnpaidThenPaid() throws Exception {
		Answer<OrderVo> answer = new Answer<>();
		// 6 yuan times 2 gives total_amount 12.00 in the biz_content JSON, seen in the body with
		// quotes and colons encoded as %22 and %3A.
		sdk.pay(order("A1", "6", "2", "{\"payType\":1}"), answer);
		await(() -> answer.code != null);
		assertEquals(Integer.valueOf(1), answer.code);
		assertTrue(server.lastRequest.contains("%22total_amount%22%3A%2212.00%22"));
		assertTrue(server.lastRequest.contains("%22out_trade_no%22%3A%22A1%22"));

		// 9000 makes the stub report paid; lastClickTime is reset so this second pay is not taken
		// for a double tap.
		setStatic(PayTask.class, "resultStatus", "9000");
		setStatic(GameUtils.class, "lastClickTime", 0L);
		sdk.setExtData("paycallback=http%3A%2F%2Fgame.test%2Fpaid");
		Answer<OrderVo> paid = new Answer<>();
		sdk.pay(order("A2", "6", "2", null), paid);
		await(() -> paid.code != null);
		assertEquals(Integer.valueOf(0), paid.code);
		assertEquals("A2", paid.data.getOrderId());
		assertEquals(12f, paid.data.getOrderAmount(), 0f);
		assertTrue(server.lastRequest.contains("notify_url=http%3A%2F%2Fgame.test%2Fpaid&"));
	}

	@Test
	public void alipaySecondTapInsideTheWindowIsDropped() throws Exception {
		Answer<OrderVo> first = new Answer<>();
		// Both pays fall within the one-second window, so only A1 is expected to reach the server
		// and the callback.
		sdk.pay(order("A1", "6", "1", null), first);
		sdk.pay(order("A2", "6", "1", null), new Answer<>());
		await(() -> first.code != null);
		assertEquals("A1", first.data.getOrderId());
		assertTrue(server.lastRequest.contains("A1"));
	}

	@Test
	public void alipayEmptySignAndUnreachableServerToast() throws Exception {
		// A handler with no app id set gets an empty signature from the stub server, which is
		// expected to toast 服务器请求错误.
		PayHandler handler = new PayHandler();
		handler.context = controller.get();
		handler.AlipaySignUrl = sdk.getOrderurl();
		handler.payV2("A1", "钻石", 6f);
		await(() -> "服务器请求错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("服务器请求错误", ShadowToast.getTextOfLatestToast());

		// With the server stopped the request fails; the expected result is the toast 异常 and code
		// 1.
		server.stop();
		Answer<OrderVo> answer = new Answer<>();
		sdk.pay(order("A2", "6", "1", null), answer);
		await(() -> "异常".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("异常", ShadowToast.getTextOfLatestToast());
		assertEquals(Integer.valueOf(1), answer.code);
	}

	@Test
	public void wechatPayWithoutWeChatAnswersTwo() {
		// Without WeChat installed, pay is expected to answer 2 at once and send nothing to the
		// server.
		sdk.initialization(null);
		Answer<OrderVo> answer = new Answer<>();
		sdk.pay(order("W1", "6", "2", "{\"payType\":2}"), answer);
		assertEquals(Integer.valueOf(2), answer.code);
		assertEquals("W1", answer.data.getOrderId());
		assertNull(server.lastRequest);
	}

	@Test
	public void wechatPaySendsTheServersPayReqToWeChat() throws Exception {
		installWeChat();
		sdk.initialization(null);
		sdk.setExtData("loginChannel=taptap");
		shadowOf(controller.get()).getNextStartedActivity(); // the permission request
		// 0.59 yuan times 2 is 1.18 yuan, expected as fee=118 in hundredths of a yuan, with the
		// loginChannel from the ext data sent as channel.
		sdk.pay(order("W1", "0.59", "2", "{\"payType\":2}"), new Answer<>());
		Intent[] sent = new Intent[1];
		await(() -> (sent[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
		assertEquals("orderId=W1&fee=118&channel=taptap", server.lastRequest);
		assertEquals("com.tencent.mm", sent[0].getPackage());
		assertEquals("W1", sent[0].getStringExtra("extData"));
		assertEquals("wx0000000000000000", sent[0].getStringExtra("appId"));
		// The stub server builds prepayid as wx followed by a UUID derived from the query.
		assertTrue(sent[0].getStringExtra("prepayId").startsWith("wx"));
	}

	@Test
	public void wechatPayRefusedOrUnreachableToasts() throws Exception {
		installWeChat();
		sdk.initialization(null);
		Answer<OrderVo> refused = new Answer<>();
		// A zero fee makes the stub server answer retcode -1 with its retmsg, which the test
		// expects after 返回错误 in the toast.
		sdk.pay(order("W1", "0", "1", "{\"payType\":2}"), refused);
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("返回错误"));
		assertEquals("返回错误fee must be positive", ShadowToast.getTextOfLatestToast());
		assertEquals(Integer.valueOf(1), refused.code);

		server.stop();
		setStatic(GameUtils.class, "lastClickTime", 0L);
		Answer<OrderVo> unreachable = new Answer<>();
		sdk.pay(order("W2", "6", "1", "{\"payType\":2}"), unreachable);
		await(() -> "服务器请求错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("服务器请求错误", ShadowToast.getTextOfLatestToast());
		assertEquals(Integer.valueOf(1), unreachable.code);
	}

	@Test
	public void wechatResultReturnsToTheGameWithPayResult200() {
		// type 5 with errCode 0 is a successful PayResp; errCode -2 below is expected to return
		// without qinPayResult.
		Intent result = new Intent().putExtra("type", 5).putExtra("errCode", 0);
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, result).setup().get();
		Intent back = shadowOf(entry).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		assertEquals(200, back.getIntExtra("qinPayResult", 0));
		// Handing that intent to the running game reaches the SDK's onNewIntent, which the test
		// expects to log the result.
		controller.newIntent(back);
		assertTrue(logged("onNewIntent:qinPayResult:200"));

		Intent failed = new Intent().putExtra("type", 5).putExtra("errCode", -2);
		entry = Robolectric.buildActivity(WXEntryActivity.class, failed).setup().get();
		assertFalse(shadowOf(entry).getNextStartedActivity().hasExtra("qinPayResult"));
	}

	@Test
	public void exitLogsSceneThreeAndTheDialogAnswersTheCallback() {
		ChannelStatisticsVo vo = new ChannelStatisticsVo();
		vo.type = 1;
		// Exit is expected to log sceneValue 3 using the statistics set here.
		sdk.setChannelStatistics(vo);
		Answer<String> answer = new Answer<>();
		sdk.exit(answer);
		assertTrue(logged("\"sceneValue\":\"3\""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出游戏?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.valueOf(0), answer.code);

		ShadowAlertDialog.reset();
		TelvaToSDKQin.hasExitBox = true;
		sdk.exit(answer);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
