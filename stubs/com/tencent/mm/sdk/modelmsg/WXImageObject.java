/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not rebuilt here): image content, kept as PNG bytes so the bitmap may be recycled afterwards. */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public byte[] imageData;

	public WXImageObject(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		imageData = out.toByteArray();
	}

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putByteArray("wx_image_data", imageData);
	}
}
