/*
 * Builds a price-picking page in which a circular seek bar, a large price label and a decimal text
 * field are kept in step, each change to one rewriting the others, with the `price` field holding
 * the last value set by the slider, setPrice or the animation. setResource picks one of three
 * modes from the resource's send type: a fixed amount that counts up through priceStepper on the
 * handler with both inputs disabled, a capped amount where slider and field scale linearly against
 * maxPrice, or an unlimited amount that uses Utils' price and progress conversions. The confirm
 * button hides the keyboard and passes the field's parsed value, or the stored price when parsing
 * fails, to the registered listener.
 */
package com.gardenix.sendmsg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardenix.ctrls.CircleSeekBar;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.LineEdgingButton;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class PriceSettingPage extends BasePage {
	private ScrollView scrollView;
	private LineEdgingButton confirmButton;
	private ImageButton backButton;
	private CircleSeekBar priceSeekBar;
	private TextView priceText;
	private EditText priceEdit;
	private TextView tipText;
	/**
	 * Stays null until setOnPriceSettingListener is called; until then confirm only hides the
	 * keyboard.
	 */
	private OnPriceSettingListener priceListener;
	
	private Handler handler;
	/**
	 * Typing in the field does not update this; confirm parses the field text itself and falls
	 * back to this value only when that parse fails.
	 */
	private float price;
	/**
	 * When true, slider and field map linearly between 0 and maxPrice; when false, the mapping
	 * goes through Utils.convertPrice and Utils.priceToProgress.
	 */
	private boolean maxLimited;
	/**
	 * The default of 500 is replaced by the resource's price whenever setResource turns on
	 * maxLimited.
	 */
	private float maxPrice;
	private float targetPrice;
	
	public PriceSettingPage(Context context) {
		super(context);
		
		handler = new Handler();
		maxLimited = false;
		maxPrice = 500;
		initViews(context);
	}
	/**
	 * Each run moves `price` one step toward targetPrice and reposts itself every 30 ms until it
	 * gets there; it starts from the current price, so a price already at or above the target
	 * jumps straight to it.
	 */
	private Runnable priceStepper = new Runnable() {
		@Override
		public void run() {
			float curPrice = price;
			
			// The step is a tenth of the target with a 0.01 floor, so counting from 0 to 25 goes
			// 2.5, 5.0, … in about ten frames, and a target of 0.05 moves one cent per frame.
			float step = targetPrice / 10;
			step = step < 0.01f ? 0.01f : step;
			
			float newPrice = curPrice + step;
			// Rounding to cents keeps float drift out of the label and the field.
			newPrice = Math.round(newPrice * 100) / 100f;
			if (newPrice < targetPrice) {
				handler.postDelayed(priceStepper, 30);
				
				// The field's setText below runs its watcher, which sets progress again; in capped
				// mode that linear progress is the one left on the slider.
				priceSeekBar.setProgress(Utils.priceToProgress(newPrice, priceSeekBar.getMax()));
				price = newPrice;
				priceText.setText("" + newPrice);
				priceEdit.setText(newPrice > 0? "" + newPrice : "");
			} else {
				// The last frame lands exactly on the target; with a target of 0 the first step of
				// 0.01 is not below 0, so it settles at 0 at once.
				newPrice = targetPrice;
				priceSeekBar.setProgress(Utils.priceToProgress(newPrice, priceSeekBar.getMax()));
				price = newPrice;
				priceText.setText("" + newPrice);
				priceEdit.setText(newPrice > 0? "" + newPrice : "");
			}
		}
	};
	
	/**
	 * The two leading spaces are replaced by image spans: the first by the warning icon at 24×28
	 * scaled units, the second by a transparent 10×10 gap before the text.
	 */
	private CharSequence buildTipText(String tip) {
		SpannableStringBuilder ssb = new SpannableStringBuilder("  " + tip);
		Drawable icon = warningIcon;
		icon.setBounds(0, 0, Utils.getRealPixel2(24), Utils.getRealPixel2(28));
		ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
		ssb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		icon = new ColorDrawable(Color.TRANSPARENT);
		icon.setBounds(0, 0, Utils.getRealPixel2(10), Utils.getRealPixel2(10));
		span = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
		ssb.setSpan(span, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return ssb;
	}
	
	/**
	 * The slider is reset to 0 and the stepper starts after 300 ms; `price` itself is not reset,
	 * so the count starts from whatever value was there.
	 */
	private void animatePriceTo(float price) {
		targetPrice = price;
		
		priceSeekBar.setProgress(0);
		handler.postDelayed(priceStepper, 300);
	}
	
	/**
	 * Builds a top bar holding back, title and confirm, then a scroll view holding the white price
	 * panel, the ¥ edit row and the hidden tip.
	 */
	private void initViews(Context context) {
		RelativeLayout.LayoutParams layoutParams = null;
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(context);
		topBar.setId(Utils.generateViewId());
		addView(topBar, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView textView = new TextView(context);
		textView.setText("设置价格");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		textView.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(textView, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		confirmButton = new LineEdgingButton(context);
		confirmButton.setText("下一步");
		confirmButton.setTextSize(16f);
		confirmButton.setTextColor(0xfffead20, 0xfffead20);
		confirmButton.setInsideColor(Color.TRANSPARENT, Color.TRANSPARENT);
		confirmButton.setLineColor(Color.TRANSPARENT, Color.TRANSPARENT);
		confirmButton.setPadding(0, 0, Utils.getRealPixel2(30), 0);
		confirmButton.setOnClickListener(clickListener);
		topBar.addView(confirmButton, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, topBar.getId());
		scrollView = new ScrollView(context);
		addView(scrollView, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout centerLayout = new RelativeLayout(context);
		scrollView.addView(centerLayout);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout priceLayout = new RelativeLayout(context);
		priceLayout.setPadding(0, 0, 0, Utils.getRealPixel2(81));
		centerLayout.addView(priceLayout, layoutParams);
		
		priceLayout.setBackgroundColor(Color.WHITE);
		priceLayout.setId(Utils.generateViewId());
		
		// The coin shadow sits slightly lower and inside the 526-unit seek bar added next, so it
		// shows as a shadow around the ring.
		layoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(500), Utils.getRealPixel2(514));
		layoutParams.topMargin = Utils.getRealPixel2(140);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		View coinView = new View(context);
		coinView.setBackgroundResource(R.drawable.coin_shadow);
		priceLayout.addView(coinView, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(526), Utils.getRealPixel2(526));
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.topMargin = Utils.getRealPixel2(107);
		priceSeekBar = new CircleSeekBar(context);
		priceLayout.addView(priceSeekBar, layoutParams);
		// A max of 1000 makes each progress step a thousandth of the ring.
		priceSeekBar.setMax(1000);
		priceSeekBar.setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CircleSeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(CircleSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(CircleSeekBar seekBar, int progress, boolean fromUser) {
				// Only drags on an enabled bar are handled; progress set from code arrives with
				// fromUser false, which keeps the field watcher's own setProgress calls from
				// looping back here.
				if (priceSeekBar.isEnabled() && fromUser) {
					float percent = (float) progress / (float) priceSeekBar.getMax();
					float price = 0;
					if (!maxLimited) {
						price = Utils.convertPrice(percent, true);
					} else {
						// The capped price is truncated to whole yuan; with maxPrice 2000 and
						// progress 337, 0.337 × 2000 = 674, which snaps to 670.
						price = (int) (percent * maxPrice);
						// above 10 the price snaps to whole tens
						if (price > 10)
							price = (int) (Math.round(price / 10.0)*10L);
						// Rounding can pass the cap: with maxPrice 995 at full progress, 995 snaps
						// to 1000 and is clamped back to 995.
						if (price > maxPrice)
							price = (int) maxPrice;
					}
					
					priceText.setText("" + price);
					// Writing the field runs its watcher, which re-sets progress from the shown
					// value, so the thumb may move; 670 of 2000 puts it at 335 rather than the
					// dragged 337.
					priceEdit.setText(price > 0? "" + price : "");
					PriceSettingPage.this.price = price;
				}
			}
		});
		
		// Holds the big price label with the 元 unit 86 units below it, centred in the panel.
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout priceTextLayout = new RelativeLayout(context);
		priceLayout.addView(priceTextLayout, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		priceText = new TextView(context);
		priceText.setText("0");
		priceText.getPaint().setFakeBoldText(true);
		priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
		priceText.setTextColor(0xfffe9920);
		priceTextLayout.addView(priceText, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.topMargin = Utils.getRealPixel2(86);
		TextView yuanText = new TextView(context);
		yuanText.setText("元");
		yuanText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		yuanText.setTextColor(0xffcc884e);
		priceTextLayout.addView(yuanText, layoutParams);
		
		
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		layoutParams.topMargin = Utils.getRealPixel2(20);
		layoutParams.addRule(RelativeLayout.BELOW, priceLayout.getId());
		LinearLayout priceEditLinearLayout = new LinearLayout(context);
		priceEditLinearLayout.setId(Utils.generateViewId());
		priceEditLinearLayout.setBackgroundColor(Color.WHITE);
		centerLayout.addView(priceEditLinearLayout, layoutParams);
		
		LinearLayout.LayoutParams linearLayoutParams = null;
		
		linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		linearLayoutParams.leftMargin = Utils.getRealPixel2(30);
		TextView yuanIcon = new TextView(context);
		yuanIcon.setText("¥");
		yuanIcon.setTextColor(0xfffe9920);
		yuanIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		priceEditLinearLayout.addView(yuanIcon, linearLayoutParams);
		
		linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		linearLayoutParams.rightMargin = Utils.getRealPixel2(30);
		priceEdit = new EditText(context);
		priceEdit.setHint("请输入价格");
		priceEdit.setTextColor(0xfffe9920);
		priceEdit.setHintTextColor(0xffaaaaaa);
		priceEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		priceEdit.setSingleLine();
		priceEdit.setPadding(Utils.getRealPixel2(27), Utils.getRealPixel2(3), 0, 0);
		priceEdit.setBackgroundColor(Color.TRANSPARENT);
		priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		priceEditLinearLayout.addView(priceEdit, linearLayoutParams);
		priceEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				float price = 0;
				try {
					
					// An empty or unparsable field counts as 0 here.
					price = Float.parseFloat(priceEdit.getText().toString());
				} catch (Exception e) {
				}
				// In capped mode progress is price / maxPrice × max, so 500 of 2000 gives 250;
				// with maxPrice 0 an empty field gives 0/0, NaN, which the int cast turns into 0.
				if (!maxLimited)
					priceSeekBar.setProgress(Utils.priceToProgress(price, priceSeekBar.getMax()));
				else
					priceSeekBar.setProgress((int)((double)price / (double)maxPrice * priceSeekBar.getMax()));
				priceText.setText("" + price);
				
			}
		});
		
		// Input filters also apply to text set from code, so a longer string such as "1234.56" is
		// cut to six characters.
		priceEdit.setFilters(new InputFilter[]{
				new InputFilter() {
					
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						
						// A point typed into an empty field becomes "0.".
						if(source.equals(".") && dest.toString().length() == 0){
							return "0.";
						}
						// at most two digits after the decimal point
						if(dest.toString().contains(".")){
							int index = dest.toString().indexOf(".");
							// This counts the point plus the digits after it, so 3 means two
							// decimals are already present; from then on any new input anywhere in
							// the field is dropped.
							int mlength = dest.toString().substring(index).length();
							if(mlength == 3){
								return "";
							}
						}
						return null;
					}
				},
				new InputFilter.LengthFilter(6)
		});
		
		// Sits below the edit row; it stays hidden until setResource picks a capped mode and sets
		// its text.
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, priceEditLinearLayout.getId());
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.topMargin = Utils.getRealPixel2(15);
		layoutParams.leftMargin = Utils.getRealPixel2(80);
		layoutParams.rightMargin = Utils.getRealPixel2(80);
		tipText = new TextView(context);
		tipText.setTextColor(0xff999999);
		tipText.setGravity(Gravity.CENTER_HORIZONTAL);
		tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		centerLayout.addView(tipText, layoutParams);
		tipText.setText(buildTipText("对方悬赏保证金为2000元，设置私货价格不能超过保证金。"));
		tipText.setVisibility(GONE);
		
		
	}

	@Override
	public void onClose() {
		super.onClose();
		// The cast assumes the page was built with an Activity context.
		Utils.hideInput((Activity)getContext());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only a shrinking height, as when the soft keyboard opens, scrolls down toward the edit
		// row; ScrollView clamps h + 50 to its scroll range.
		if (oldh > h)
			scrollView.smoothScrollTo(0, h + 50);
	}

	/**
	 * Decodes the warning bitmap on its first draw and keeps it, drawing into its bounds with the
	 * bottom raised by 4 units so the bottom-aligned icon sits up against the text.
	 */
	private Drawable warningIcon = new Drawable() {
		private Bitmap icon = null;
		@Override
		public void draw(Canvas canvas) {
			if (icon == null)
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.price_setting_warning);
			if (icon != null) {
				Rect rect = new Rect(getBounds());
				rect.bottom -= Utils.getRealPixel2(4);
				canvas.drawBitmap(icon, null, rect, null);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return 0;
		}
	};
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == confirmButton) {
				Utils.hideInput((Activity)getContext());
				if (priceListener != null) {
					float price = 0;
					try {
						// An empty or unparsable field falls back to the stored price, so after
						// counting up to a fixed amount the field's own value is used, and when
						// the field is empty the stored price is sent.
						price = Float.parseFloat(priceEdit.getText().toString());
					} catch (Exception e) {
						price = PriceSettingPage.this.price;
					}
					priceListener.onSetting(price);
				}
			} else if (v == backButton) {
				((Activity)getContext()).onBackPressed();
			}
		}
	};
	
	/**
	 * Replaces the confirm label set in initViews.
	 */
	public void setButtonText(String text) {
		confirmButton.setText(text);
	}
	
	public void setOnPriceSettingListener(OnPriceSettingListener listener) {
		priceListener = listener;
	}
	
	public void setPrice(int price) {
		setPrice((float)price);
	}
	/**
	 * The field's setText runs the watcher, which sets progress and label too; this method then
	 * sets them again, so both end on `price`; zero leaves the field empty so its hint shows.
	 */
	public void setPrice(float price) {
		this.price = price;
		priceEdit.setText(price > 0? "" + price : "");
		
		if (!maxLimited)
			priceSeekBar.setProgress(Utils.priceToProgress(price, priceSeekBar.getMax()));
		else
			priceSeekBar.setProgress((int)((double)price / (double)maxPrice * priceSeekBar.getMax()));
		// The label shows the float form, so a price of 25 reads "25.0".
		priceText.setText("" + this.price);
	}
	
	public void setResource(ResourceInfo info) {
		// An empty or unparsable resource price is treated as 0, which in capped modes also makes
		// the cap 0.
		float price = 0;
		if (!TextUtils.isEmpty(info.price)) {
			try {
				price = Float.parseFloat(info.price);
			} catch (Exception e) {
			}
		}
		
		// Fixed mode: both inputs are disabled and the cap equals the price, so the count-up ends
		// with the slider full at 1000.
		if (info.sendType == ResourceInfo.SEND_TYPE_CUSTOMIZE) {
			tipText.setText(buildTipText("价格为对方设置的赏金数，不可修改。"));
			tipText.setVisibility(VISIBLE);
			
			priceSeekBar.setEnabled(false);
			priceEdit.setEnabled(false);
			maxLimited = true;
			maxPrice = price;
			animatePriceTo(price);
		} else if (info.sendType == ResourceInfo.SEND_TYPE_ANSWER) {
			tipText.setText(buildTipText("价格不能大于对方设置的悬赏保证金"));
			tipText.setVisibility(VISIBLE);
			
			priceSeekBar.setEnabled(true);
			priceEdit.setEnabled(true);
			maxLimited = true;
			maxPrice = price;
			setPrice(price);
		} else {
			priceSeekBar.setEnabled(true);
			priceEdit.setEnabled(true);
			maxLimited = false;
			setPrice(price);
		}
	}
	/**
	 * Called from the confirm button with the price to apply.
	 */
	public static interface OnPriceSettingListener {
		public void onSetting(float price);
	}
}
