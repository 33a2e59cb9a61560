/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not rebuilt here): web page content. */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString("wx_webpage_url", webpageUrl);
	}
}
