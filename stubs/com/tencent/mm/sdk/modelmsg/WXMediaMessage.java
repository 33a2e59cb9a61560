/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not rebuilt here): the shared message, its thumbnail and its content object. */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {

	/** The content of a message; it writes its own fields into the request's extras. */
	public interface IMediaObject {
		void toBundle(Bundle bundle);
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	void toBundle(Bundle bundle) {
		bundle.putString("wx_message_title", title);
		bundle.putString("wx_message_description", description);
		bundle.putByteArray("wx_message_thumbdata", thumbData);
		mediaObject.toBundle(bundle);
	}
}
