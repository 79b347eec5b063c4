/*
 * Lists five cache categories with their sizes and lets the user clear each one after confirming.
 * initView builds the bar and cards, registers cacheSizeUpdater with StorageMgr and starts a
 * computation. Every card shows a placeholder until the updater fills in the size for its type,
 * and onClose unregisters the updater. A tap on a card opens a confirmation dialog; confirming
 * clears that type on a background thread while a progress dialog is shown.
 */
package com.gardenix.setting;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.StorageMgr;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class StorageMgrPage extends BasePage {

	/**
	 * Every constructor runs initView, so the layout and the StorageMgr registration happen
	 * however the page is created.
	 */
	public StorageMgrPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public StorageMgrPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public StorageMgrPage(Context context) {
		super(context);
		initView(context);
	}

	private CardItem downloadCard;
	private CardItem videoCacheCard;
	private CardItem chatImageCacheCard;
	private CardItem pageCacheCard;
	private CardItem otherCacheCard;
	private ProgressDialog progressDialog;
	private ImageButton backButton;
	/**
	 * Field initializers run after super() returns and before initView, so this updater and
	 * clickListener are already set when initView wires them up, even though they are declared
	 * below the constructors. Each run fills every card with the size StorageMgr reports for that
	 * card's type.
	 */
	private Runnable cacheSizeUpdater = new Runnable() {
		
		@Override
		public void run() {
			downloadCard.setMessage(formatSize(StorageMgr.getInstance().getCacheSize(StorageMgr.TYPE_DOWNLOAD)));
			videoCacheCard.setMessage(formatSize(StorageMgr.getInstance().getCacheSize(StorageMgr.TYPE_VIDEO)));
			chatImageCacheCard.setMessage(formatSize(StorageMgr.getInstance().getCacheSize(StorageMgr.TYPE_CHAT)));
			pageCacheCard.setMessage(formatSize(StorageMgr.getInstance().getCacheSize(StorageMgr.TYPE_PAGE)));
			otherCacheCard.setMessage(formatSize(StorageMgr.getInstance().getCacheSize(StorageMgr.TYPE_OTHER)));
		}
	};
	
	private String formatSize(long size) {
		return StorageMgr.getInstance().formatFileSize(size);
	}
	
	/**
	 * Resets all five cards to the placeholder text before asking StorageMgr to recompute, so
	 * stale sizes are not shown while the computation runs.
	 */
	private void startComputing() {
		downloadCard.setMessage("正在计算...");
		videoCacheCard.setMessage("正在计算...");
		chatImageCacheCard.setMessage("正在计算...");
		pageCacheCard.setMessage("正在计算...");
		otherCacheCard.setMessage("正在计算...");
		StorageMgr.getInstance().computeSize();
	}
	
	/**
	 * Any earlier progress dialog is dismissed first so only one is on screen. The clear runs on a
	 * new thread, and its dialog is dismissed on the main thread once clearCache returns.
	 */
	private void clearCacheInBackground(final int type) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage("清理中...");
		progressDialog.show();
		// The local copy ties the UI-thread callback to this run's dialog. For example, clearing A
		// and then B before A finishes: A's callback dismisses A's dialog, but the identity check
		// leaves B's dialog in the field.
		final ProgressDialog dialog = progressDialog;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				StorageMgr.getInstance().clearCache(type);
				
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (progressDialog == dialog) {
							progressDialog = null;
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Shows a confirmation dialog naming the category. On confirm it starts the background clear
	 * for type and updates the given card.
	 */
	private void confirmClearCache(final int type, final String name, final CardItem card) {
		AlertDialog dialog = new AlertDialog(getContext());
		dialog.setText("确定要清理\"" + name + "\"吗？", "");
		dialog.setPositiveButton("确定", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearCacheInBackground(type);
				// The card shows a zero size right away, without waiting for the background clear
				// to finish.
				card.setMessage("0K");
			}
		});
		
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}
	
	/**
	 * An else-if chain on view identity that maps each card to its StorageMgr type and the display
	 * name used in the confirmation text.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == backButton) {
				((Activity) getContext()).onBackPressed();
			} else if (v == downloadCard) {
				confirmClearCache(StorageMgr.TYPE_DOWNLOAD, "已下载文件", downloadCard);
			} else if (v == videoCacheCard) {
				confirmClearCache(StorageMgr.TYPE_VIDEO, "视频缓存", videoCacheCard);
			} else if (v == pageCacheCard) {
				confirmClearCache(StorageMgr.TYPE_PAGE, "页面缓存", pageCacheCard);
			} else if (v == chatImageCacheCard) {
				confirmClearCache(StorageMgr.TYPE_CHAT, "聊天缓存", chatImageCacheCard);
			} else if (v == otherCacheCard) {
				confirmClearCache(StorageMgr.TYPE_OTHER, "其它缓存", otherCacheCard);
			}
		}
	};
	
	/**
	 * Removes the updater so StorageMgr no longer calls into this closed page.
	 */
	@Override
	public void onClose() {
		StorageMgr.getInstance().removeComputeCallback(cacheSizeUpdater);
		super.onClose();
	}

	/**
	 * Builds a fixed-height bar (scaled 98) with a back button and title, then the card column
	 * below it. The registration and computation come last, so the cards exist before the updater
	 * can touch them.
	 */
	private void initView(Context context) {
		setBackgroundColor(0xffF7F7F9);
		
		RelativeLayout.LayoutParams barLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				Utils.getRealPixel2(98));
		barLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout barLayout = new RelativeLayout(context);
		barLayout.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
		barLayout.setId(Utils.generateViewId());
		addView(barLayout, barLp);
		
		// The back button gets a fixed scaled size of 100 by 88, pinned left and centred
		// vertically in the bar.
		LayoutParams buttonLp = new LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		buttonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buttonLp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(clickListener);
		barLayout.addView(backButton, buttonLp);
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView textView = new TextView(context);
		textView.setText("清理缓存");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		textView.setTextColor(getResources().getColor(R.color.page_title_color));
		barLayout.addView(textView, lp);
		
		LayoutParams scrollViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollViewLp.addRule(RelativeLayout.BELOW, barLayout.getId());
		LinearLayout group = new LinearLayout(getContext());
		group.setOrientation(LinearLayout.VERTICAL);
		addView(group, scrollViewLp);

		// Each card gets its own LayoutParams. A scaled top margin of 20 starts a new visual
		// group, so the cards fall into three groups: download alone, video with chat images, and
		// page with other caches.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		param.topMargin = Utils.getRealPixel2(20);
		downloadCard = new CardItem(getContext());
		downloadCard.setTitle("已下载文件");
		downloadCard.setBtmLinesVisable(View.GONE);
		downloadCard.setOnClickListener(clickListener);
		group.addView(downloadCard, param);
		
		param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		param.topMargin = Utils.getRealPixel2(20);
		videoCacheCard = new CardItem(getContext());
		videoCacheCard.setTitle("视频缓存");
		videoCacheCard.setOnClickListener(clickListener);
		group.addView(videoCacheCard, param);
		
		param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		chatImageCacheCard = new CardItem(getContext());
		chatImageCacheCard.setTitle("聊天图片缓存");
		chatImageCacheCard.setOnClickListener(clickListener);
		chatImageCacheCard.setBtmLinesVisable(View.GONE);
		group.addView(chatImageCacheCard, param);
		
		param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		param.topMargin = Utils.getRealPixel2(20);
		pageCacheCard = new CardItem(getContext());
		pageCacheCard.setTitle("页面缓存");
		pageCacheCard.setOnClickListener(clickListener);
		group.addView(pageCacheCard, param);
		
		param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		otherCacheCard = new CardItem(getContext());
		otherCacheCard.setTitle("其它缓存");
		otherCacheCard.setBtmLinesVisable(View.GONE);
		otherCacheCard.setOnClickListener(clickListener);
		group.addView(otherCacheCard, param);
		
		// A one-pixel translucent divider just below the bar. It is added after the card column,
		// so it is drawn above the column's top edge.
		LayoutParams param1 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		param1.addRule(RelativeLayout.BELOW, barLayout.getId());
		View line = new View(context);
		line.setBackgroundColor(0x26000000);
		addView(line, param1);
		
		// The updater must be registered before startComputing, so the computed sizes reach the
		// cards.
		StorageMgr.getInstance().addComputeCallback(cacheSizeUpdater);
		startComputing();
	}


}
