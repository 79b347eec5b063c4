/*
 * Builds a page where the user picks an amount on a circular slider and confirms it against an
 * account balance fetched from the server. onStart hides the content and requests the balance.
 * balanceListener stores the balance and the recharge link, then hides the status tips, and their
 * visibility listener reveals the content. The slider's progress is turned into a whole price by
 * the same formula for the on-screen label and for the confirm check, so the number confirmed is
 * the one shown. Callers set up the page with setType, setTitle, setDescription and setOKBtnText,
 * and receive the confirmed price through OnGoldSettingFinish.
 */
package com.gardenix.reward;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.CircleSeekBar;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.BalanceData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class GoldSettingPage extends ISquare{
	/**
	 * Values accepted by setType; only these two make the rule button open a page.
	 */
	public final static int TYPE_CUSTOM = 0;
	public final static int TYPE_REWARD = 1;
    private RelativeLayout contentLayout;
    private CircleSeekBar seekBar;
    private TextView priceText;
    private TextView balanceText;
    private Button okButton;
    private TextView rechargeText;
    private TextView unfreezeText;
    private TextView descriptionText;
    
    /**
     * Assigned in changeTopBar, which ISquare's constructor calls before this class's field
     * initializers run; the field has no initializer, so that assignment is not overwritten
     * afterwards.
     */
    private ImageButton ruleButton;
    
    /**
     * Recharge link from the last balance response; when it is empty, the recharge click falls
     * back to the configured web URL.
     */
    private String rechargeUrl;
    /**
     * Balance as a whole number parsed from the response; it stays 0 until a response parses, so
     * any positive price is refused as exceeding it.
     */
    private int balance;
    /**
     * Starts at -1, matching neither type constant, so the rule button does nothing until setType
     * is called with one of them.
     */
    private int type = -1;
    
    private OnGoldSettingFinish finishListener;
    
    /**
     * Shared by onStart and the retry handler, and unregistered in onClose.
     */
    private OnResponseListener<BalanceData> balanceListener = new OnResponseListener<BalanceData>() {
        
        @Override
        public void onResponse(BalanceData object, String errorMsg, int id) {
        	if(object != null){
            	statusTips.hide();
            	rechargeUrl = object.recharge;
            	// If the balance text does not parse as an integer, the previous balance is kept
            	// while the displayed balance string still updates.
            	try {
            		balance = Integer.valueOf(object.balance);
            	} catch (Exception e) {;}
            	balanceText.setText(object.balance_str);
            } else {
                statusTips.showAccessFail();
            }
        }
        
        @Override
        public void onCacheCallback(BalanceData object) {
            // 缓存的余额不使用，只以请求返回的结果为准
        }
        
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            // Every state other than FINISH shows the loading tip; onResponse then replaces it
            // with hide on success or the failure view on null.
            if (state != RequestContoller.RequestState.FINISH) {
                statusTips.showLoading("正在加载...");
            }
        }
    };
	
	public GoldSettingPage(Context context) {
		super(context);
		
		setBackgroundColor(Color.WHITE);		
		RelativeLayout.LayoutParams pager_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		contentLayout = new RelativeLayout(context);
		// topBar was created by ISquare's constructor, so it already has an id to anchor the
		// content below it.
		pager_lp.addRule(RelativeLayout.BELOW, topBar.getId());
		contentLayout.setId(Utils.generateViewId());
		// Kept gone until the status tips are hidden after a successful balance load.
		contentLayout.setVisibility(View.GONE);
		this.addView(contentLayout, pager_lp);
		
		RelativeLayout.LayoutParams setting_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout settingLayout = new RelativeLayout(context);
		settingLayout.setId(Utils.generateViewId());
		setting_lp.topMargin = Utils.getRealPixel2(55);
		setting_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		contentLayout.addView(settingLayout, setting_lp);
		
		RelativeLayout.LayoutParams shadow_lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(500), Utils.getRealPixel2(514));
		shadow_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		shadow_lp.topMargin = Utils.getRealPixel2(33);
		View imageShadow = new View(context);
		imageShadow.setBackgroundResource(R.drawable.coin_shadow);
		settingLayout.addView(imageShadow, shadow_lp);
		
		//seekBar
		seekBar = new CircleSeekBar(context);
		seekBar.setId(Utils.generateViewId());
		// With max 500, the price comes from progress divided by 500; for example, progress 125
		// passes 0.25 to convertPrice.
		seekBar.setMax(500);
		RelativeLayout.LayoutParams seekbar_lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(526), Utils.getRealPixel2(526));
		settingLayout.addView(seekBar, seekbar_lp);
		
		LinearLayout balanceLayout = new LinearLayout(context);
		balanceLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		balanceLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams linear_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		linear_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		linear_lp.topMargin = Utils.getRealPixel2(156);
		settingLayout.addView(balanceLayout, linear_lp);
		
		TextView moneyLabel = new TextView(context);
		moneyLabel.setText("元");
		moneyLabel.setIncludeFontPadding(false);
		moneyLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		moneyLabel.setTextColor(0xFFCC884E);
		balanceLayout.addView(moneyLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout.LayoutParams balance_lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		linear_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		priceText = new TextView(context);
		priceText.setText("0");
		priceText.setId(Utils.generateViewId());
		priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
		priceText.setTextColor(0xFFFE9920);
		priceText.getPaint().setFakeBoldText(true);
		balance_lp.topMargin = Utils.getRealPixel2(3);
		balanceLayout.addView(priceText, balance_lp);
		
		View separator = new View(context);
		separator.setBackgroundColor(0xFFFFE39D);
		LinearLayout.LayoutParams separator_lp = new LinearLayout.LayoutParams(Utils.getRealPixel2(250), Utils.getRealPixel2(1));
		separator_lp.topMargin = Utils.getRealPixel2(10);
		balanceLayout.addView(separator, separator_lp);
		
		balanceText = new TextView(context);
		balanceText.setText("blank");
		balanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		balanceText.setTextColor(0xFF999999);
		LinearLayout.LayoutParams balance_text_lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		balance_text_lp.topMargin = Utils.getRealPixel2(22);
		balanceLayout.addView(balanceText, balance_text_lp);
		
		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setColor(0xFFFEC026);
		normalDrawable.setCornerRadius(Utils.getRealPixel2(45));
		
		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setColor(0xFFFED268);
		pressedDrawable.setCornerRadius(Utils.getRealPixel2(45));
		
		RelativeLayout.LayoutParams ok_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Utils.getRealPixel2(90));
		okButton = new Button(context);
		okButton.setIncludeFontPadding(false);
		okButton.setId(Utils.generateViewId());
		okButton.setGravity(Gravity.CENTER_HORIZONTAL);
		// Clicks from okButton, rechargeText, unfreezeText, ruleButton and ISquare's backButton
		// all go to onClick, which tells them apart by identity.
		okButton.setOnClickListener(this);
		okButton.setTextColor(Color.WHITE);
		okButton.setPadding(0, Utils.getRealPixel2(28), 0, 0);
		okButton.setBackgroundDrawable(Utils.newSelector(getContext(), normalDrawable, pressedDrawable));
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		
		ok_lp.topMargin = Utils.getRealPixel2(4);
		ok_lp.leftMargin = Utils.getRealPixel2(80);
		ok_lp.rightMargin = Utils.getRealPixel2(80);
		// Placed below settingLayout, which is why that layout gets a generated id.
		ok_lp.addRule(RelativeLayout.BELOW,settingLayout.getId());
		contentLayout.addView(okButton, ok_lp);
		
		LinearLayout chargeLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams charge_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		charge_lp.topMargin = Utils.getRealPixel2(42);
		charge_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		charge_lp.addRule(RelativeLayout.BELOW, okButton.getId());
		contentLayout.addView(chargeLayout, charge_lp);
		
		rechargeText = new TextView(context);
		rechargeText.setText("马上充值");
		rechargeText.setOnClickListener(this);
		rechargeText.setTextColor(Utils.createColorStateList(0xFF666666, 0xFFAAAAAA));
		rechargeText.setId(Utils.generateViewId());
		rechargeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		chargeLayout.addView(rechargeText, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		View separator2 = new View(context);
		separator2.setBackgroundColor(0xFFDDDDDD);
		LinearLayout.LayoutParams separator2_lp = new LinearLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(24));
		separator2_lp.leftMargin = Utils.getRealPixel2(20);
		separator2_lp.rightMargin = Utils.getRealPixel2(20);
		separator2_lp.gravity = Gravity.CENTER;
		chargeLayout.addView(separator2, separator2_lp);
		
		unfreezeText = new TextView(context);
		unfreezeText.setText("解冻余额");
		unfreezeText.setOnClickListener(this);
		unfreezeText.setTextColor(Utils.createColorStateList(0xFF666666, 0xFFAAAAAA));
		unfreezeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		chargeLayout.addView(unfreezeText, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		descriptionText = new TextView(context);
		descriptionText.setId(Utils.generateViewId());
		descriptionText.setLineSpacing(1, 1.2f);
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		descriptionText.setTextColor(0xFF999999);
		RelativeLayout.LayoutParams desc_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		desc_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		desc_lp.leftMargin = Utils.getRealPixel2(126);
		desc_lp.rightMargin = Utils.getRealPixel2(110);
		desc_lp.bottomMargin = Utils.getRealPixel2(18);
		contentLayout.addView(descriptionText, desc_lp);
		
		GradientDrawable descDrawable = new GradientDrawable();
		descDrawable.setColor(0xFFBBBBBB);
		descDrawable.setCornerRadius(45);
		
		View dot = new View(context);
		dot.setBackgroundDrawable(descDrawable);
		RelativeLayout.LayoutParams dot_lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(6), Utils.getRealPixel2(6));
		// Aligned to the description's top with an 18-unit offset, so the dot sits beside its
		// first line.
		dot_lp.addRule(RelativeLayout.ALIGN_TOP, descriptionText.getId());
		dot_lp.leftMargin = Utils.getRealPixel2(100);
		dot_lp.topMargin = Utils.getRealPixel2(18);
		contentLayout.addView(dot, dot_lp);
		
		// After a failure, the balance is requested again with the same listener.
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                RequestUtils.getBalance(balanceListener);
            }
        });
        
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                // The content appears only when the tips become hidden; on failure the tips stay
                // visible and the content stays gone.
                if(!visible){
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        
        
        seekBar.setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(CircleSeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(CircleSeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(CircleSeekBar seekBar, int progress,
					boolean fromUser) {
				int max = seekBar.getMax();
				// progress/max gives a fraction from 0 to 1; for example, 250 of 500 passes 0.5.
				// convertPrice's result is truncated to int. onClick repeats this formula, so the
				// confirmed price matches this label.
				int price = (int) Utils.convertPrice(progress * 1f / max, true);
				priceText.setText(price + "");
			}
		});
	}

    @Override
    public void changeTopBar(Context context) {
    	RelativeLayout.LayoutParams ruleButton_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ruleButton = new ImageButton(context);
        ruleButton.setButtonImage(R.drawable.customize_about_normal, R.drawable.customize_about_press);
        ruleButton_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ruleButton_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        ruleButton_lp.rightMargin = Utils.getRealPixel2(12);
        ruleButton.setOnClickListener(this);
        topBar.addView(ruleButton, ruleButton_lp);
    }
	
	@Override
	public void onClick(View v) {
		if (v == backButton) {
            // Assumes the page was created with an Activity as its context.
            Activity activity = (Activity) getContext();
            activity.onBackPressed();
        } else if (v == okButton) {
			// Without a listener, an OK tap does nothing, not even validation.
			if(finishListener != null){
				int max = seekBar.getMax();
				int progress = seekBar.getProgress();
				int price = (int) Utils.convertPrice(progress * 1f / max, true);
				
				// A zero price, such as with the slider at its start, is refused with a toast.
				// Otherwise the price must not exceed the last parsed balance before the listener
				// receives it.
				if(price == 0){
					Toast.makeText(getContext(), "请设置价格", 0).show();
				} else {
					if(price > balance){
						Toast.makeText(getContext(), "余额不足，请充值", 0).show();
					} else {
						finishListener.onFinish(price);
					}
				}
			}
		} else if (v == rechargeText){
			if(TextUtils.isEmpty(rechargeUrl)){
				rechargeUrl = Configure.getWebUrls().recharge;
			}
			Main.getInstance().openLink(rechargeUrl);
		} else if (v == unfreezeText){
			// Each tap pushes a new frozen-list page.
			ForzenListPage eForzenListPage = new ForzenListPage(getContext());
			Main.getInstance().popupPage(eForzenListPage);
		} else if (v == ruleButton){
			// The rule page opened depends on the type; any other type value leaves the tap
			// without effect.
			if(type == TYPE_CUSTOM){
				Main.getInstance().openLink("http://topics.example/pages/topic/sms_srdz.php");
			} else if(type == TYPE_REWARD){
				Main.getInstance().openLink("http://topics.example/pages/topic/xsgz.php");
			}
		}
	}


	@Override
	public void onClose() {
		super.onClose();
		// Detaches the balance listener that getBalance registered, once the page closes.
		RequestUtils.removeOnResponseListener(balanceListener);
	}


	@Override
	public void onStart() {
		// Hides the content on every start, so it reappears only after a fresh balance load.
		if(contentLayout != null){
			contentLayout.setVisibility(View.GONE);
		}
		RequestUtils.getBalance(balanceListener);
		super.onStart();
	}
	
	public void setOKBtnText(String text){
		okButton.setText(text);
	}
	
	public void setTitle(String title){
		// titleText is created by ISquare's constructor, so this works on any constructed page.
		titleText.setText(title);
	}
	
	public void setDescription(String description){
		descriptionText.setText(description);
	}
	
	/**
     * 设置类型（TYPE_CUSTOM 或 TYPE_REWARD），决定规则按钮打开的说明页
     */
    public void setType(int type){
    	this.type = type;
    }
	
	public void setOnGoldSettingFinishListener(OnGoldSettingFinish listener){
		this.finishListener = listener;
	}
	
	/**
	 * onFinish receives only a price that is nonzero and not above the last parsed balance.
	 */
	public interface OnGoldSettingFinish{
		public void onFinish(int price);
	}
}
