/*
 * Payment plugin: pay parses the server's order JSON into a PayReq and sends it to WeChat. The
 * static report methods later pass results to the listener saved by the last pay call, and share
 * results go to that same listener.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.SDKListener;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.Map;

import org.json.JSONObject;

/**
 * 微信支付插件：把服务器下单结果（JSON）转成 PayReq 发给微信，结果由 WXPayEntryActivity 回调。
 */
public class WechatIAP {

	/**
	 * Static, so it is shared by all instances and replaced by each pay call; before the first pay
	 * it is null, and GodSDK.callBack drops the reports.
	 */
	private static SDKListener mPayListener;

	/**
	 * params: {"appid","partnerid","prepayid","package","noncestr","timestamp","sign"}
	 */
	public void pay(Activity activity, String params, SDKListener listener) {
		mPayListener = listener;
		// 回到游戏时仍未收到微信结果，视为取消
		Wechat.isPayCancel = true;
		try {
			JSONObject json = new JSONObject(params);
			PayReq req = new PayReq();
			req.appId = json.getString("appid");
			req.partnerId = json.getString("partnerid");
			req.prepayId = json.getString("prepayid");
			req.packageValue = json.getString("package");
			req.nonceStr = json.getString("noncestr");
			req.timeStamp = json.getString("timestamp");
			// getString throws on any missing key, which lands in the catch with sub status -2.
			req.sign = json.getString("sign");
			if (!Wechat.mWXApi.sendReq(req)) {
				onPayFailed(20100, -1, "请先安装微信！", null);
			}
		} catch (Exception e) {
			GodSDK.getInstance().getDebugger().e("WechatIAP pay exception", e);
			onPayFailed(20100, -2, "pay params error: " + e.getMessage(), null);
		}
	}

	public static void onPaySuccess(int subStatus, String msg, Map<String, Object> extData) {
		Wechat.isPayCancel = false;
		report(20000, subStatus, msg, extData);
	}

	public static void onPayFailed(int mainStatus, int subStatus, String msg, Map<String, Object> extData) {
		Wechat.isPayCancel = false;
		report(mainStatus, subStatus, msg, extData);
	}

	public static void onSendMsgSuccess() {
		report(30000, 30000, "微信分享成功", null);
	}

	public static void onSendMsgFailed(int mainStatus, String msg) {
		// The one status code fills both the main and the sub status, and unlike the pay reports
		// this leaves isPayCancel unchanged.
		report(mainStatus, mainStatus, msg, null);
	}

	private static void report(final int mainStatus, final int subStatus, final String msg, final Map<String, Object> extData) {
		GodSDK.callBack(mPayListener, mainStatus, subStatus, msg, extData);
	}
}
