/*
 * Exercises the GodSDK WeChat plug-ins for sharing, login and in-app pay end to end under
 * Robolectric. The game activity initialises GodSDK, and each call is checked by the Intent the
 * plug-in starts toward the com.tencent.mm package. WeChat's reply is replayed by building the
 * app's wxapi entry activity with a response bundle. Every outcome lands as a string in the static
 * EVENTS list through the SDK and share listeners, so assertions compare that list in order. Work
 * the plug-ins do off the main thread, such as loading images or exchanging tokens, is waited for
 * by sleeping and advancing the main looper in steps.
 */
package com.lanveria.godsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.lanveria.engineynzhaotongqp.main.Game;
import com.lanveria.engineynzhaotongqp.main.wxapi.WXEntryActivity;
import com.lanveria.engineynzhaotongqp.main.wxapi.WXPayEntryActivity;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.ShareListener;
import com.tencent.mm.oauth.WeChatOAuthServer;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class WechatPluginTest {

	/** Every result the game hears, as "kind main sub"; a share's as its listener's prefix and "kind main sub". */
	static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Default share listener with an empty prefix, so its entries read "complete …", "error …" or
	 * "cancel …".
	 */
	static final ShareListener SHARE = shareListener("");
	/**
	 * Init, account and pay results arrive here. extData is ignored; only the two status numbers
	 * are recorded.
	 */
	static final SDKListener SDK = new SDKListener() {
		public void onCallBack(CallbackStatus s, Map<String, Object> extData) {
			EVENTS.add("sdk " + s.getMainStatus() + " " + s.getSubStatus());
		}
	};

	/**
	 * The prefix tells apart results from different listeners in the one list. For example,
	 * shareListener("second ") records "second complete 70000 70000".
	 */
	static ShareListener shareListener(final String prefix) {
		return new ShareListener() {
			public void onComplete(CallbackStatus s, String channel, int p) {
				EVENTS.add(prefix + "complete " + s.getMainStatus() + " " + s.getSubStatus());
			}

			public void onError(CallbackStatus s, String channel, int p) {
				EVENTS.add(prefix + "error " + s.getMainStatus() + " " + s.getSubStatus());
			}

			public void onCancel(CallbackStatus s, String channel, int p) {
				EVENTS.add(prefix + "cancel " + s.getMainStatus() + " " + s.getSubStatus());
			}
		};
	}

	/**
	 * Set by startGame. Tests use it as the Activity passed to the plug-ins and to drive
	 * pause/resume, when requests still open are reported as cancelled.
	 */
	private ActivityController<Game> game;

	@Before
	public void setUp() {
		// EVENTS is synchronised because plug-in threads add to it while the test thread reads it.
		EVENTS.clear();
		// These Wechat flags are static and outlive a test, so each test starts with all three set
		// to false.
		Wechat.isShareCancel = Wechat.isLoginCancel = Wechat.isPayCancel = false;
	}

	/**
	 * Registers a package under WeChat's package name with the given versionCode in the shadow
	 * package manager. A later call with the same name replaces the version, which supportChecks
	 * relies on.
	 */
	private void installWeChat(int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.versionCode = version;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The game started and GodSDK initialised from it, with WeChat installed or not. */
	private void startGame(boolean weChatInstalled) {
		if (weChatInstalled) {
			// supportChecks shows this version passes the timeline check, while 0x21020000 passes
			// only the plain WeChat check.
			installWeChat(0x21020001);
		}
		// Each call makes a new Game, so after startGame(false) then startGame(true) the second
		// game is the one tests act on.
		game = Robolectric.buildActivity(Game.class).setup();
		Map<String, String> params = new HashMap<String, String>();
		params.put("APPID", "wx_app");
		params.put("APPSECRET", "wx_secret");
		// The first callback must be init success, "sdk 0 0". Removing it leaves EVENTS holding
		// only results of the call under test.
		GodSDK.getInstance().initSDK(game.get(), params, SDK);
		assertEquals("sdk 0 0", EVENTS.remove(0));
	}

	private WeChatShare share() {
		return (WeChatShare) GodSDK.getInstance().getPluginByType(PluginType.SHARE);
	}

	/** The request the plug-in started WeChat with (null when none). */
	private Bundle sentToWeChat() {
		// The Intent is popped, so each request is seen once; a second call returns the next
		// request or null.
		Intent intent = app().getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		// Every request must target WeChat's package and carry the app id given to initSDK.
		assertEquals("com.tencent.mm", intent.getPackage());
		assertEquals("wx_app", intent.getStringExtra("wx_appid"));
		return intent.getExtras();
	}

	/** WeChat's answer: the callback Intent to the app's wxapi activity. */
	private static void answer(Class<? extends Activity> entry, BaseResp resp, int errCode) {
		// errCode is set before toBundle so it goes into the extras the entry activity reads.
		resp.errCode = errCode;
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		// setup runs onCreate with this Intent, and the plug-in's listener is expected to have
		// reported by the time it returns.
		Robolectric.buildActivity(entry, new Intent().putExtras(extras)).setup();
	}

	private static ShadowApplication app() {
		return shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	/** Lets the plug-in's own threads run: the main looper and its clock move on 100 ms a step. */
	private static void step() throws InterruptedException {
		// The short real sleep lets background threads progress. idleFor then runs what they
		// posted to the main looper and moves the shadow clock, so delayed posts also fire.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Steps until count results arrived (at most 10 s). */
	private static void awaitEvents(int count) throws InterruptedException {
		// 500 rounds of at least 20 ms each cap the wait at about 10 s. It returns as soon as
		// EVENTS has count entries; if it times out, the caller's assertions fail.
		for (int i = 0; i < 500 && EVENTS.size() < count; i++) {
			step();
		}
	}

	/** Steps until the plug-in starts WeChat with a request (at most 10 s). */
	private Bundle awaitRequest() throws InterruptedException {
		// Checked once before stepping, so a request sent synchronously returns at once.
		Bundle req = sentToWeChat();
		for (int i = 0; i < 500 && req == null; i++) {
			step();
			req = sentToWeChat();
		}
		return req;
	}

	private static String pngFile() throws Exception {
		// A blank 400x300 bitmap, small enough that its thumbnail fits.
		return pngFile(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
	}

	/** A 200 px wide, tall picture of noise: even its JPEG thumbnail is over WeChat's 32000 bytes. */
	private static String tallNoisePngFile() throws Exception {
		// Random pixels compress badly, so the 200x1600 image stays large even as a thumbnail. The
		// fixed seed 1 makes the file the same on every run.
		int[] pixels = new int[200 * 1600];
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is forced to 0xff so every pixel is opaque and only the 24 colour bits are
			// random.
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		return pngFile(Bitmap.createBitmap(pixels, 200, 1600, Bitmap.Config.ARGB_8888));
	}

	private static String pngFile(Bitmap bitmap) throws Exception {
		// The file name comes from the height, so the 300 px and 1600 px files do not overwrite
		// each other. The absolute path becomes the imgUrl value.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share" + bitmap.getHeight() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless and ignores the quality argument, so the pixels reach the plug-in
		// unchanged.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getAbsolutePath();
	}

	@Test
	public void init_registersAppOnlyWhenWeChatInstalled_andHandsOutPluginsByType() {
		startGame(false);
		// Without WeChat no registration broadcast goes out, yet all three plug-in types are still
		// handed out.
		assertTrue(app().getBroadcastIntents().isEmpty());
		assertTrue(GodSDK.getInstance().getPluginByType(PluginType.IAP) instanceof WechatIAP);
		// GodSDK's account plug-in is the WechatAccount singleton itself, so state read through
		// getInstance is the state GodSDK uses.
		assertSame(WechatAccount.getInstance(), GodSDK.getInstance().getPluginByType(PluginType.ACCOUNT));
		assertNotNull(share());

		startGame(true);
		// With WeChat installed, registration is a broadcast to its package carrying the app id,
		// while the secret is kept in the static Wechat.APPSECRET.
		Intent register = app().getBroadcastIntents().get(0);
		assertEquals("com.tencent.mm", register.getPackage());
		assertEquals("wx_app", register.getStringExtra("wx_appid"));
		assertEquals("wx_secret", Wechat.APPSECRET);
	}

	@Test
	public void shareText_toTimeline_reachesWeChat_andItsAnswerCompletes() {
		startGame(true);
		// circleOfFriends true selects WXSceneTimeline. Without the field, as in the web page
		// test, the scene is WXSceneSession.
		share().share(game.get(), "{\"type\":1,\"text\":\"hello\",\"circleOfFriends\":true}", SHARE);
		Bundle req = sentToWeChat();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.getInt("wx_scene"));
		assertEquals("hello", req.getString("wx_text"));

		answer(WXEntryActivity.class, new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
		// Pausing and resuming after an answered share adds nothing, so an answered request is not
		// also reported as cancelled.
		game.pause().resume();

		// A later share, from another screen with its own listener, reports to that listener.
		share().share(game.get(), "{\"type\":1,\"text\":\"again\"}", shareListener("second "));
		answer(WXEntryActivity.class, new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
		// Each answer reached the listener of the share it belongs to, not the most recent
		// listener only.
		assertEquals(Arrays.asList("complete 70000 70000", "second complete 70000 70000"), EVENTS);
	}

	@Test
	public void shareWebPage_withoutAndWithImage_toSession_cancelAndErrorAnswers() throws Exception {
		startGame(true);
		// The JSON is left open so an imgUrl field can be appended before it is closed.
		String page = "{\"type\":3,\"webUrl\":\"https://game.example/p\",\"title\":\"T\",\"desc\":\"D\"";
		share().share(game.get(), page + "}", SHARE);
		Bundle req = sentToWeChat();
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.getInt("wx_scene"));
		assertEquals("https://game.example/p", req.getString("wx_webpage_url"));
		// A page without imgUrl carries no thumbnail data at all.
		assertNull(req.getByteArray("wx_message_thumbdata"));
		// ERR_USER_CANCEL is reported through onCancel as "cancel 70100 70100".
		answer(WXEntryActivity.class, new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL);

		share().share(game.get(), page + ",\"imgUrl\":\"" + pngFile() + "\"}", SHARE);
		// With an image, the plug-in reads and scales it on another thread, so the request is
		// awaited rather than read at once.
		req = awaitRequest();
		assertEquals("T", req.getString("wx_message_title"));
		assertTrue(req.getByteArray("wx_message_thumbdata").length > 0);
		// An answer code that is neither OK nor cancel is passed through as the sub status of an
		// error, so this gives "error 70200 -3".
		answer(WXEntryActivity.class, new SendMessageToWX.Resp(), -3);

		// A thumbnail still too big at 200 px wide: the page goes without one.
		share().share(game.get(), page + ",\"imgUrl\":\"" + tallNoisePngFile() + "\"}", SHARE);
		// The request is still sent, only without thumbnail data. No answer is replayed for it, so
		// it adds nothing to EVENTS.
		req = awaitRequest();
		assertEquals("https://game.example/p", req.getString("wx_webpage_url"));
		assertNull(req.getByteArray("wx_message_thumbdata"));
		assertEquals(Arrays.asList("cancel 70100 70100", "error 70200 -3"), EVENTS);
	}

	@Test
	public void shareImage_localFileIsSent_urlThatFailsIsAnError() throws Exception {
		startGame(true);
		// Type 2 is an image share. A local file yields both the full image bytes and a thumbnail.
		share().share(game.get(), "{\"type\":2,\"imgUrl\":\"" + pngFile() + "\"}", SHARE);
		Bundle req = awaitRequest();
		assertTrue(req.getByteArray("wx_image_data").length > 0);
		assertTrue(req.getByteArray("wx_message_thumbdata").length > 0);

		// Port 1 on localhost is expected to refuse the connection. The failed download is
		// reported as an error, and nothing is sent to WeChat.
		share().share(game.get(), "{\"type\":2,\"imgUrl\":\"http://localhost:1/none.png\"}", SHARE);
		// The error comes from the download thread, so it is awaited.
		awaitEvents(1);
		assertEquals(Collections.singletonList("error 70200 70200"), EVENTS);
		assertNull(sentToWeChat());
	}

	@Test
	public void shareErrors_noWeChat_missingField_thenReturningReportsNoCancel() {
		startGame(false);
		share().share(game.get(), "{\"type\":1,\"text\":\"hello\"}", SHARE);
		installWeChat(0x21020001);
		share().share(game.get(), "{\"type\":1}", SHARE);
		game.pause().resume();
		// With no WeChat installed the result is "error -1 70200"; with a missing text field it is
		// "error 70200 -2". Neither request reached WeChat, so the pause/resume adds no cancel.
		assertEquals(Arrays.asList("error -1 70200", "error 70200 -2"), EVENTS);
		assertNull(sentToWeChat());
	}

	@Test
	public void supportChecks_answerFromInstalledWeChat() {
		startGame(false);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Activity", game.get());
		// Both checks take the activity from the map under "Activity". The second argument is null
		// in every call here.
		assertFalse(share().isSupportWeixin(map, null));
		assertFalse(share().isSupportSendToFriendsCircle(map, null));
		installWeChat(0x21020000);
		assertTrue(share().isSupportWeixin(map, null));
		assertFalse(share().isSupportSendToFriendsCircle(map, null));
		installWeChat(0x21020001);
		assertTrue(share().isSupportSendToFriendsCircle(map, null));
	}

	@Test
	public void login_noWeChatFailsAtOnce_deniedAndCancelledAnswersFail() {
		startGame(false);
		WechatAccount account = WechatAccount.getInstance();
		account.login(game.get(), SDK);
		// Without WeChat no request goes out. The immediate failure is the first entry, "sdk 10100
		// -1", in the final list.
		assertNull(sentToWeChat());

		installWeChat(0x21020001);
		account.login(game.get(), SDK);
		Bundle req = sentToWeChat();
		assertEquals(SendAuth.TYPE, req.getInt("wx_type"));
		assertEquals("snsapi_userinfo", req.getString("wx_auth_scope"));
		// ERR_AUTH_DENIED comes back as "sdk 10100 -4" and ERR_USER_CANCEL as "sdk 10100 -2". Both
		// requests were answered, so the pause/resume adds nothing.
		answer(WXEntryActivity.class, new SendAuth.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED);
		account.login(game.get(), SDK);
		answer(WXEntryActivity.class, new SendAuth.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL);
		game.pause().resume();
		assertEquals(Arrays.asList("sdk 10100 -1", "sdk 10100 -4", "sdk 10100 -2"), EVENTS);
	}

	@Test
	public void login_okCode_isExchangedAtOAuthServer_andAServerErrcodeFails() throws Exception {
		WeChatOAuthServer server = new WeChatOAuthServer("wx_app", "wx_secret");
		// The local OAuth server listens on port 443 with the file named by
		// javax.net.ssl.trustStore. It is stopped in finally so the port is freed even when an
		// assertion fails.
		server.start(443, new File(System.getProperty("javax.net.ssl.trustStore")));
		try {
			startGame(true);
			SendAuth.Resp resp = new SendAuth.Resp();
			// issueCode ties a fresh code to an openid and a nickname. The plug-in exchanges it on
			// another thread, which is why the result is awaited.
			resp.code = server.issueCode("openid_7", "Tester");
			WechatAccount.getInstance().login(game.get(), SDK);
			answer(WXEntryActivity.class, resp, BaseResp.ErrCode.ERR_OK);
			awaitEvents(1);
			assertEquals(Collections.singletonList("sdk 10000 10000"), EVENTS);
			JSONObject info = new JSONObject(WechatAccount.getInstance().getStrLoginInfo());
			assertEquals("Tester", info.getString("nickname"));
			assertEquals("union_openid_7", info.getString("unionid"));
			assertEquals(7200, info.getInt("expires_in"));
			assertTrue(info.getString("refresh_token").length() > 0);

			// The code was good once only.
			WechatAccount.getInstance().login(game.get(), SDK);
			// Replaying a used code makes the server answer errcode 40029. The plug-in passes that
			// number through as the sub status of a failed login.
			answer(WXEntryActivity.class, resp, BaseResp.ErrCode.ERR_OK);
			awaitEvents(2);
			assertEquals("sdk 10100 40029", EVENTS.get(1));

			// An app bound to no open platform account gets no unionid: the sign-in still succeeds.
			server.boundToOpenPlatform = false;
			resp.code = server.issueCode("openid_8", "Other");
			WechatAccount.getInstance().login(game.get(), SDK);
			answer(WXEntryActivity.class, resp, BaseResp.ErrCode.ERR_OK);
			awaitEvents(3);
			assertEquals("sdk 10000 10000", EVENTS.get(2));
			info = new JSONObject(WechatAccount.getInstance().getStrLoginInfo());
			assertEquals("Other", info.getString("nickname"));
			assertFalse(info.has("unionid"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void pay_reachesWeChat_paidOnlyByItsAnswer_failedAnswerAndBadParamsFail() throws Exception {
		startGame(true);
		WechatIAP iap = (WechatIAP) GodSDK.getInstance().getPluginByType(PluginType.IAP);
		// All seven fields of a pay order. prepayid and sign are checked as they appear in the
		// request extras.
		String order = "{\"appid\":\"wx_app\",\"partnerid\":\"p1\",\"prepayid\":\"wx20\",\"package\":\"Sign=WXPay\","
				+ "\"noncestr\":\"n\",\"timestamp\":\"1700000000\",\"sign\":\"S\"}";
		iap.pay(game.get(), order, SDK);
		Bundle req = sentToWeChat();
		assertEquals("wx20", req.getString("wx_pay_prepayid"));
		assertEquals("S", req.getString("wx_pay_sign"));
		// A sent request alone reports nothing, even after a step; payment counts only once WeChat
		// answers.
		step();
		assertTrue(EVENTS.isEmpty());

		answer(WXPayEntryActivity.class, new PayResp(), 0);
		iap.pay(game.get(), order, SDK);
		answer(WXPayEntryActivity.class, new PayResp(), -1);
		iap.pay(game.get(), "{\"appid\":\"wx_app\"}", SDK);
		game.pause().resume();
		// Answer 0 gives "sdk 20000 0" and answer -1 gives "sdk 20100 -1". An order missing fields
		// gives "sdk 20100 -2".
		assertEquals(Arrays.asList("sdk 20000 0", "sdk 20100 -1", "sdk 20100 -2"), EVENTS);
	}

	@Test
	public void returningToGameWithUnansweredRequests_reportsEachCancelledOnce() {
		startGame(true);
		share().share(game.get(), "{\"type\":1,\"text\":\"hello\"}", SHARE);
		WechatAccount.getInstance().login(game.get(), SDK);
		((WechatIAP) GodSDK.getInstance().getPluginByType(PluginType.IAP)).pay(game.get(),
				"{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"x\",\"package\":\"k\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}", SDK);
		// After a full stop/restart cycle, each of the three open requests is reported cancelled
		// once: pay with sub status 20101, then login, then share. The second pause/resume adds
		// nothing.
		game.pause().stop().restart().start().resume();
		game.pause().resume();
		assertEquals(Arrays.asList("sdk 20100 20101", "sdk 10100 -2", "cancel 70100 70100"), EVENTS);
	}
}
