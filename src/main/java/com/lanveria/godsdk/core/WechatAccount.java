/*
 * Singleton login plugin. login stores the listener and sends a WeChat authorization request, and
 * a later onLoginSuccess or onLoginFailed reports to that listener on the main thread through
 * GodSDK.callBack. It also keeps the access token and merged login JSON that callers set.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.SDKListener;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * 微信登录插件：向微信发起授权，结果由 WXEntryActivity 换取 access_token 和用户信息后回调。
 */
public class WechatAccount {

	private static WechatAccount sInstance;

	private SDKListener mLoginListener;
	private String mAccessToken;
	private String mStrLoginInfo;

	public static synchronized WechatAccount getInstance() {
		if (sInstance == null) {
			sInstance = new WechatAccount();
		}
		return sInstance;
	}

	/**
	 * 微信登录（scope snsapi_userinfo）。未安装微信时立即回调失败。
	 */
	public void login(Activity activity, SDKListener listener) {
		// Stored before the install check so that even the immediate failure reaches this
		// listener; each login replaces the previous listener.
		mLoginListener = listener;
		if (!Wechat.isWXAppInstalled()) {
			onLoginFailed(10100, -1, "请先安装微信！");
			return;
		}
		// 回到游戏时仍未收到微信结果，视为取消
		Wechat.isLoginCancel = true;
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "login" + System.currentTimeMillis();
		Wechat.mWXApi.sendReq(req);
	}

	public void onLoginSuccess(String loginInfo) {
		report(10000, 10000, loginInfo);
	}

	public void onLoginFailed(int mainStatus, int subStatus, String msg) {
		report(mainStatus, subStatus, msg);
	}

	private void report(final int mainStatus, final int subStatus, final String msg) {
		// Clears the flag that login set, on success and failure alike.
		Wechat.isLoginCancel = false;
		GodSDK.callBack(mLoginListener, mainStatus, subStatus, msg, null);
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	/**
	 * 用户信息合并 access_token 结果（expires_in、refresh_token、scope、unionid）后的 JSON。
	 */
	public String getStrLoginInfo() {
		return mStrLoginInfo;
	}

	public void setStrLoginInfo(String strLoginInfo) {
		mStrLoginInfo = strLoginInfo;
	}
}
