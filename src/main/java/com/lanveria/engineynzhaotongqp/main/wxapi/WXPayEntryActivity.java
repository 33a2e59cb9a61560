/*
 * Receives WeChat pay results through Wechat.handleIntent and logs a summary string. It packs
 * openId, errCode, errStr and transaction into a map. Type-5 responses go to WechatIAP as success
 * when errCode is 0, or as failure 20100 otherwise. Every response finishes the activity.
 */
package com.lanveria.engineynzhaotongqp.main.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.Wechat;
import com.lanveria.godsdk.core.WechatIAP;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Wechat.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// After setIntent, getIntent returns the new intent.
		Wechat.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// The same summary serves as the log line and the payInfo argument.
		String payInfo = "Wechat3.0:openId=" + resp.openId + ";errCode=" + resp.errCode + ";errStr=" + resp.errStr + ";transaction=" + resp.transaction;
		GodSDK.getInstance().getDebugger().i("WIEXIN:payinfo callback:" + payInfo);
		// Cleared for every response, whatever its type.
		Wechat.isPayCancel = false;
		// 封装回调信息
		Map<String, Object> extData = null;
		if (resp != null) {
			extData = new HashMap<String, Object>();
			extData.put("openId", resp.openId);
			extData.put("errCode", resp.errCode);
			extData.put("errStr", resp.errStr);
			extData.put("transaction", resp.transaction);
		}
		// 类型5为微信支付结果
		if (resp.getType() == 5) {
			if (resp.errCode == 0) {
				WechatIAP.onPaySuccess(resp.errCode, payInfo, extData);
			} else {
				// For example, errCode -1 gives onPayFailed(20100, -1, payInfo, extData).
				WechatIAP.onPayFailed(20100, resp.errCode, payInfo, extData);
			}
		}
		finish();
	}
}
