/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not rebuilt here): text content. */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString("wx_text", text);
	}
}
