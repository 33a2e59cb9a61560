/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not rebuilt here): a pay request for an order the game's server prepared (prepay id and its signature). */
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

	public static final int TYPE = 5;

	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		bundle.putString("wx_pay_appid", appId);
		bundle.putString("wx_pay_partnerid", partnerId);
		bundle.putString("wx_pay_prepayid", prepayId);
		bundle.putString("wx_pay_package", packageValue);
		bundle.putString("wx_pay_noncestr", nonceStr);
		bundle.putString("wx_pay_timestamp", timeStamp);
		bundle.putString("wx_pay_sign", sign);
	}
}
