/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not rebuilt here): the WeChat app's answer, carried in the extras of the Intent it sends to <package>.wxapi.WXEntryActivity / WXPayEntryActivity. */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
	public String transaction;
	public String openId;

	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("wx_type", getType());
		bundle.putInt("wx_errcode", errCode);
		bundle.putString("wx_errstr", errStr);
		bundle.putString("wx_transaction", transaction);
		bundle.putString("wx_openid", openId);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("wx_errcode");
		errStr = bundle.getString("wx_errstr");
		transaction = bundle.getString("wx_transaction");
		openId = bundle.getString("wx_openid");
	}
}
