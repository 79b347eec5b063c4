/*
 * Hosts two switchable scanner pages, a QR capture page and an AR page, under a shared back bar
 * and a bottom tab strip. A tab click restyles both tabs and hides the current page. On a later
 * message-loop pass it asks the inherited PageLayout machinery to activate the chosen page, which
 * is built through createPage. Both pages report decoded text through one internal listener, which
 * forwards it to the outside listener and then closes this popup via Main. The QR page is
 * activated during construction.
 */
package com.gardenix.common.qrcodescan;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardenix.ar.ArPage;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.PageLayout;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class ScanPage extends PageLayout{
	/**
	 * Page type keys passed to setActivePage and createPage; the tab listener compares
	 * getCurrentPage() against them.
	 */
	public final static int PAGE_QR = 1;
	public final static int PAGE_AR = 2;
	
	private RelativeLayout topBar;
	private IconButton qrButton;
	private IconButton arButton;
	private LinearLayout tabLayout;
	private ImageButton backButton;
	private OnHandleDecodeResultListener decodeResultListener;
	
	public ScanPage(Context context) {
		super(context);
		
		initViews(context);
	}
	
	private void initViews(Context context) {
		setBackgroundColor(0xff000000);
		
		// The bottom-aligned tab strip only holds the two tab buttons; the scanner pages
		// themselves are created later through setActivePage.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(160));
		layoutParams.gravity = Gravity.BOTTOM;
		tabLayout = new LinearLayout(context);
		tabLayout.setId(Utils.generateViewId());
		tabLayout.setGravity(Gravity.CENTER);
		addView(tabLayout, layoutParams);
		
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		topBar = new RelativeLayout(context);
		addView(topBar, layoutParams);
		
		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(context);
		backButton.setButtonImage(R.drawable.resourcedetail_back_normal, R.drawable.resourcedetail_back_press);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, relLayoutParams);
		
		// Both tabs use MATCH_PARENT width with equal weight 1, so they split the strip into two
		// equal halves.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		linearLayoutParams.weight = 1;
		qrButton = new IconButton(context);
		qrButton.setOrientation(LinearLayout.VERTICAL);
		// The QR tab starts highlighted, with orange text and the light icon, to match the page
		// activated at the end of initViews.
		qrButton.setText("扫码");
		qrButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		qrButton.setTextColor(0xfffead20);
		qrButton.setSpace(Utils.getRealPixel2(10));
		qrButton.setButtonImage(R.drawable.qrscan_icon_light, R.drawable.qrscan_icon_light);
		qrButton.setOnClickListener(clickListener);
		tabLayout.addView(qrButton, linearLayoutParams);
		
		linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		linearLayoutParams.weight = 1;
		arButton = new IconButton(context);
		arButton.setOrientation(LinearLayout.VERTICAL);
		arButton.setText("AR");
		arButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		arButton.setTextColor(0xffffffff);
		arButton.setSpace(Utils.getRealPixel2(10));
		arButton.setButtonImage(R.drawable.arscan_icon_gray, R.drawable.arscan_icon_gray);
		arButton.setOnClickListener(clickListener);
		tabLayout.addView(arButton, linearLayoutParams);
		
		// Makes the QR scanner the initial page; the starting tab styling above assumes this.
		setActivePage(PAGE_QR, null);
	}
	
	@Override
	protected IPage createPage(int pageType) {
		// Both pages get the decode listener: the AR page scans QR codes in its own 扫码 mode. An
		// unknown type returns null.
		BasePage page = null;
		switch (pageType) {
		case PAGE_QR:
			CapturePage capturePage = new CapturePage(getContext());
			capturePage.setOnHandleDecodeResultListener(decodeListener);
			page = capturePage;
			break;
		case PAGE_AR:
			ArPage arPage = new ArPage(getContext());
			arPage.setOnHandleDecodeResultListener(decodeListener);
			page = arPage;
			break;
		}
		return page;
	}
	
	@Override
	protected IPage activatePage(int pageType, Object[] params) {
		// Outside activation and tab switching both end in setActivePage, which receives the
		// caller's params unchanged.
		return setActivePage(pageType, params);
	}
	
	/**
	 * Tab styling is updated on every tab click, even on the tab already active. A page switch
	 * only starts when the tapped tab differs from getCurrentPage(). The back button defers to the
	 * hosting Activity's onBackPressed, so getContext() must be an Activity.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == qrButton) {
				qrButton.setTextColor(0xfffead20);
				qrButton.setButtonImage(R.drawable.qrscan_icon_light, R.drawable.qrscan_icon_light);
				arButton.setTextColor(0xffffffff);
				arButton.setButtonImage(R.drawable.arscan_icon_gray, R.drawable.arscan_icon_gray);
				if (getCurrentPage() != PAGE_QR) {
					// The old page is hidden immediately, while the switch itself is posted to run
					// after this click handler returns.
					if (activePage != null) {
						((View)activePage).setVisibility(GONE);
					}
					post(new Runnable() {
						@Override
						public void run() {
							setActivePage(PAGE_QR, null);
						}
					});
				}
			} else if (v == arButton) {
				arButton.setTextColor(0xfffead20);
				arButton.setButtonImage(R.drawable.arscan_icon_light, R.drawable.arscan_icon_light);
				qrButton.setTextColor(0xffffffff);
				qrButton.setButtonImage(R.drawable.qrscan_icon_gray, R.drawable.qrscan_icon_gray);
				if (getCurrentPage() != PAGE_AR) {
					if (activePage != null) {
						((View)activePage).setVisibility(GONE);
					}
					post(new Runnable() {
						@Override
						public void run() {
							setActivePage(PAGE_AR, null);
						}
					});
				}
			} else if (v == backButton) {
				((Activity)getContext()).onBackPressed();
			}
		}
	};
	
	@Override
	public boolean onBack() {
		// Drops the stacked pages before the inherited back handling runs.
		clearPageStack();
		return super.onBack();
	}
	
	/**
	 * May be left null; decoded results are then not passed on, but the popup still closes.
	 */
	public void setOnHandleDecodeResultListener(OnHandleDecodeResultListener listener) {
		decodeResultListener = listener;
	}
	
	/**
	 * Forwards the decoded text first and only then closes this ScanPage through the Main
	 * singleton, so the outside listener runs while the page is still open.
	 */
	private OnHandleDecodeResultListener decodeListener = new OnHandleDecodeResultListener() {
		@Override
		public void onHandleDecodeResult(String result) {
			if (decodeResultListener != null) {
				decodeResultListener.onHandleDecodeResult(result);
			}
			Main.getInstance().closePopupPage(ScanPage.this);
		}
	};
}
