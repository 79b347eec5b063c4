/*
 * Shows a chat card message as a vertical block: a black title, a fixed-height cropped thumbnail,
 * a grey description and a footer line. The constructor builds the four child views once, and
 * setItemInfo can then rebind them to a new message. If the thumbnail is in the memory cache,
 * setItemInfo shows it at once. Otherwise it shows the default image while DnImg downloads the
 * thumbnail, and the image view's tag ties each finished download to the message it was started
 * for.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.R;

public class ChatNoticeLayout extends LinearLayout{
	private TextView titleText;
	private ImageView imageView;
	private TextView descriptionText;
	private TextView footerText;
	
	public ChatNoticeLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundResource(R.drawable.frame_input_bg);
		setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(15), Utils.getRealPixel2(30), Utils.getRealPixel2(25));
		
		LayoutParams lp = null;
		
		titleText = new TextView(context);
		titleText.setTextColor(0xff000000);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(titleText, lp);
		
		// Width follows the parent but height is fixed, so with CENTER_CROP every thumbnail fills
		// the same box whatever its aspect ratio.
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(326));
		lp.topMargin = Utils.getRealPixel2(25);
		imageView = new ImageView(context);
		imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_image_bg));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, lp);
		
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = Utils.getRealPixel2(25);
		descriptionText = new TextView(context);
		descriptionText.setTextColor(0xff999999);
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		addView(descriptionText, lp);
		
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = Utils.getRealPixel2(20);
		footerText = new TextView(context);
		footerText.setTextColor(0xff000000);
		footerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		addView(footerText, lp);
	}
	
	public void setItemInfo(MQTTChatMsg cardMsg, FileLoader imgLoader, final MemoryCache imgCache, DnImg dnImg) {
		titleText.setText(cardMsg.cardTitle);
		descriptionText.setText(cardMsg.cardText1);
		footerText.setText(cardMsg.cardText2);
		// Cache is looked up by the thumb string; onFinish stores downloads under the path DnImg
		// reports.
		final Bitmap bitmap = imgCache.get(cardMsg.thumb);
		final String thumb = cardMsg.thumb;
		// The tag is set before branching, so both the cache-hit and the download path record
		// which thumb this view now shows.
		imageView.setTag(thumb);
		if (bitmap == null) {
			// Resets to the placeholder so a bitmap from a previously bound message is not left
			// visible while the new one loads.
			imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_image_bg));
			dnImg.dnImg(cardMsg.thumb, Utils.getRealPixel2(584), new DnImg.OnDnImgListener() {
				
				@Override
				public void onProgress(String path, int pos, int size) {
					
				}
				
				@Override
				public void onFinish(String path, String filePath, Bitmap bitmap) {
					// Stored even if the view has since been rebound, so the next bind of this
					// thumb is a cache hit.
					imgCache.put(path, bitmap);
					// Runs when the download completes and writes to this layout's image view
					// only if the view is still bound to the same thumb.
					if (thumb == null ? imageView.getTag() == null : thumb.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}
}
