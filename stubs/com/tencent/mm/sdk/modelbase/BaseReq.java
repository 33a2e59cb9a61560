/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not rebuilt here): a request to the WeChat app, carried in an Intent's extras. */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

	public String transaction;
	public String openId;

	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("wx_type", getType());
		bundle.putString("wx_transaction", transaction);
		bundle.putString("wx_openid", openId);
	}
}
