// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry here serves.
// Replaces com.tencent.mm.sdk.modelmsg.WXMediaMessage: the card a share sends (title, text, thumbnail, content object).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	/** What the card carries: a web page, an image ... */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
