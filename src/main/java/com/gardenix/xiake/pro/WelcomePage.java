/*
 * Builds a full-screen splash of two stacked images: a bundled picture picked by screen shape, and
 * a hidden advert layer that setAdvInfo fills from a downloaded file and that, when tapped with a
 * click link present, closes this popup and opens that link.
 */
package com.gardenix.xiake.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.gardenix.common.adv.AdvConfigure;
import com.gardenix.common.adv.AdvInfo;
import com.gardenix.framework.BasePage;

/**
 * 启动页(PageLoader.PAGE_WELCOME)：Main在非首次启动时把它弹出在首页上面，启动时间过后关闭。
 * 平时显示启动图；Main取到开机广告时交给setAdvInfo，广告图盖在启动图上，点击打开广告链接。
 */
public class WelcomePage extends BasePage {
	private ImageView welcomeImage;
	private ImageView advImage;
	private AdvInfo advInfo;

	public WelcomePage(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(0xffffffff);

		// 按屏幕长宽比选用较接近的启动图
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w = Math.min(dm.widthPixels, dm.heightPixels);
		int h = Math.max(dm.widthPixels, dm.heightPixels);
		// A portrait ratio of at least 1240:720 picks the taller picture; 1080x1920 gives 1382400
		// >= 1339200, so tall, while 720x1200 gives 864000 < 892800. The w > 0 check keeps zero
		// metrics off the tall branch.
		boolean tall = w > 0 && h * 720 >= w * 1240;

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		welcomeImage = new ImageView(context);
		welcomeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		welcomeImage.setImageResource(tall ? R.drawable.welcome_720x1280 : R.drawable.welcome_720x1200);
		addView(welcomeImage, params);

		// Added second, the advert layer draws over the splash and stays GONE until a bitmap
		// decodes.
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		advImage = new ImageView(context);
		advImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		advImage.setVisibility(View.GONE);
		advImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (advInfo != null && advInfo.clickUrl != null && advInfo.clickUrl.length() > 0) {
					AdvConfigure.adClicked(advInfo.id);
					// The splash is removed before openLink shows the advert's page.
					Main.getInstance().closePopupPage(WelcomePage.this);
					Main.getInstance().openLink(advInfo.clickUrl);
				}
			}
		});
		addView(advImage, params);
	}

	/**
	 * 显示开机广告(AdvConfigure取到的、图片已下载的广告)；图片解不出时仍显示启动图
	 */
	public void setAdvInfo(AdvInfo info) {
		advInfo = info;
		// advInfo is kept even here, but the advert layer stays hidden.
		if (info == null || info.srcFile == null) {
			return;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(info.srcFile, opts);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int sample = 1;
		// Doubles the sample size while a halved image still covers the screen both ways; a
		// 2160x3840 file on a 1080x1920 screen stops at 2.
		while (opts.outWidth / (sample * 2) >= dm.widthPixels && opts.outHeight / (sample * 2) >= dm.heightPixels) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(info.srcFile, opts);
		if (bitmap != null) {
			advImage.setImageBitmap(bitmap);
			advImage.setVisibility(View.VISIBLE);
		}
	}
}
