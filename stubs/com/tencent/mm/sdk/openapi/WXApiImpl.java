/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not rebuilt here). It talks to the WeChat
 * app (package com.tencent.mm) only through the PackageManager and Intents, and never answers by
 * itself: an answer comes only when the WeChat app (in a test, the test) sends the response Intent
 * to <package>.wxapi.WXEntryActivity or WXPayEntryActivity.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

class WXApiImpl implements IWXAPI {

	static final String WECHAT_PACKAGE = "com.tencent.mm";
	static final String ACTION_REGISTER = "com.tencent.mm.sdk.REGISTER_APP";
	static final String ACTION_REQUEST = "com.tencent.mm.sdk.REQUEST";

	private final Context mContext;
	private final String mAppId;
	private String mRegisteredAppId;

	WXApiImpl(Context context, String appId) {
		mContext = context.getApplicationContext();
		mAppId = appId;
	}

	private PackageInfo wechatPackage() {
		try {
			return mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private Intent toWechat(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(WECHAT_PACKAGE);
		intent.putExtra("wx_appid", mRegisteredAppId != null ? mRegisteredAppId : mAppId);
		intent.putExtra("wx_caller_package", mContext.getPackageName());
		return intent;
	}

	@Override
	public boolean registerApp(String appId) {
		if (wechatPackage() == null) {
			return false;
		}
		mRegisteredAppId = appId;
		mContext.sendBroadcast(toWechat(ACTION_REGISTER));
		return true;
	}

	@Override
	public boolean isWXAppInstalled() {
		return wechatPackage() != null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getWXAppSupportAPI() {
		PackageInfo info = wechatPackage();
		return info == null ? 0 : info.versionCode;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (wechatPackage() == null) {
			return false;
		}
		Intent intent = toWechat(ACTION_REQUEST);
		Bundle extras = new Bundle();
		req.toBundle(extras);
		intent.putExtras(extras);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null) {
			return false;
		}
		BaseResp resp;
		// Only responses are rebuilt here: a type other than the three below gives false, and
		// onReq is never called, whereas the WeChat SDK also passes requests sent from the WeChat
		// app, such as show-message requests, to the handler's onReq.
		switch (extras.getInt("wx_type")) {
		case SendAuth.TYPE:
			resp = new SendAuth.Resp();
			break;
		case SendMessageToWX.TYPE:
			resp = new SendMessageToWX.Resp();
			break;
		case PayReq.TYPE:
			resp = new PayResp();
			break;
		default:
			return false;
		}
		resp.fromBundle(extras);
		handler.onResp(resp);
		return true;
	}
}
