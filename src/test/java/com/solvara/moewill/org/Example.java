/*
 * Runs the whole SDK flow once in Robolectric and prints each callback instead of asserting. After
 * starting the game Activity and the stub pay server, it pays by Alipay, installs WeChat in the
 * fake package manager and pays by WeChat, returns WeChat's result through WXEntryActivity, then
 * cancels the exit dialog and logs out. Every step uses the one SDK singleton, so the order of the
 * steps matters.
 */
package com.solvara.moewill.org;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.solvara.moewill.org.wxapi.WXEntryActivity;
import com.solvara.moewill.server.PayServer;
import com.telvato.callback.CallbackListener;
import com.telvato.sdk.qin.TelvaToSDKQin;
import com.telvato.sdk.qin.TelvaToSDKQinTest;
import com.telvato.utils.GameUtils;
import com.telvato.vo.ChannelStatisticsVo;
import com.telvato.vo.OrderVo;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Starts the game's activity and plays the game scripts' part: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private static <T> CallbackListener<T> print(final String job) {
		// Prints an OrderVo as its id and amount, and any other data as it is.
		return (code, data) -> System.out.println(job + " -> code " + code + ", "
				+ (data instanceof OrderVo ? ((OrderVo) data).getOrderId() + " " + ((OrderVo) data).getOrderAmount() : data));
	}

	@Test
	public void run() throws Exception {
		ActivityController<UnityPlayerNativeActivity> game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		PayServer server = new PayServer(GameUtils.loadProperties(game.get()));
		TelvaToSDKQin sdk = TelvaToSDKQin.getInstance();
		sdk.initialization(print("initialization"));
		sdk.login(print("login"));
		// paycallback is percent-encoded here; the tests expect the SDK to decode it into Alipay's
		// notify_url.
		sdk.setExtData("loginChannel=taptap&paycallback=http%3A%2F%2F127.0.0.1%3A18765%2Fgame%2Fnotify");
		System.out.println("channel type: " + sdk.getChannelType());
		ShadowLog.stream = System.out;
		ChannelStatisticsVo vo = new ChannelStatisticsVo();
		vo.type = 1;
		vo.roleName = "hero";
		vo.zoneId = "1";
		sdk.setChannelStatistics(vo);

		Map<String, String> params = new HashMap<>();
		params.put("orderId", "A1");
		params.put("itemName", "60 diamonds");
		params.put("itemUnitPrice", "6");
		params.put("itemCount", "2");
		sdk.pay(params, print("pay by Alipay"));
		// Waits, for five seconds at most, for four AliPay-tagged log lines rather than for the
		// callback.
		TelvaToSDKQinTest.await(() -> ShadowLog.getLogsForTag("AliPay").size() == 4);
		System.out.println("sign server got: " + server.lastRequest);

		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(game.get().getPackageManager()).installPackage(weChat);
		// Taken off first so the wait below catches the intent to WeChat, not this one.
		shadowOf(game.get()).getNextStartedActivity(); // the permission request
		Thread.sleep(1000); // past the double-click window
		params.put("orderId", "W1");
		// payType 2 in custom picks WeChat; the Alipay order above had no custom.
		params.put("custom", "{\"payType\":2}");
		sdk.pay(params, print("pay by WeChat"));
		Intent[] toWeChat = new Intent[1];
		TelvaToSDKQinTest.await(() -> (toWeChat[0] = shadowOf(game.get()).getNextStartedActivity()) != null);
		System.out.println("WeChat got: " + toWeChat[0].getExtras() + ", toast: " + ShadowToast.getTextOfLatestToast());
		// type 5 is PayResp.TYPE and errCode 0 is ERR_OK, as the stubs define them.
		Intent paid = new Intent().putExtra("type", 5).putExtra("errCode", 0);
		// WXEntryActivity answers by starting the game Activity, and that intent is handed to the
		// running game as a new intent.
		Intent back = shadowOf(Robolectric.buildActivity(WXEntryActivity.class, paid).setup().get()).getNextStartedActivity();
		game.newIntent(back);

		sdk.exit(print("exit"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("exit dialog: " + shadowOf(dialog).getMessage());
		// Cancel answers the exit callback with 1; idling the main looper lets the click's work
		// run.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		sdk.logout(true);
		server.stop();
	}
}
