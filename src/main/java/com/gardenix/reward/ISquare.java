/*
 * Base page that builds a shared top bar with a back button and a centered title, and lets each
 * subclass add its own top-bar controls through changeTopBar. It also adds a hidden StatusTips
 * view centered over the page. Subclasses handle every click in onClick, including the back
 * button, which is registered with this page as its listener.
 */
package com.gardenix.reward;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public abstract class ISquare extends BasePage implements View.OnClickListener {
	protected RelativeLayout topBar;
	protected boolean enabled;
	protected TextView titleText;
	protected ImageButton backButton;
	protected StatusTips statusTips;
	public ISquare(Context context) {
		super(context);
		// Height comes from an integer resource, scaled by getRealPixel2.
		RelativeLayout.LayoutParams topbar_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
        topBar = new RelativeLayout(context);
        // A fixed resource id lets subclasses lay content out below the bar.
        topBar.setId(R.id.reward_topbar);
        
        Drawable drawables[] = new Drawable[2];
        
        GradientDrawable light_shadow_drawable = new GradientDrawable();
        light_shadow_drawable.setColor(0x22000000);
        
        drawables[0] = light_shadow_drawable;
        
        GradientDrawable top_bar_drawable = new GradientDrawable();
        top_bar_drawable.setColor(getResources().getColor(R.color.top_bar_color));
        
        drawables[1] = top_bar_drawable;
        
        LayerDrawable topbarDrawable = new LayerDrawable(drawables);
        topbarDrawable.setLayerInset(0, 0, 0, 0, 0);
        // The bar layer is inset 1 pixel at the bottom, so the translucent black layer shows as a
        // 1-pixel line under the bar.
        topbarDrawable.setLayerInset(1, 0, 0, 0, 1);
        topBar.setBackgroundDrawable(topbarDrawable);
       
        this.addView(topBar, topbar_lp);
		
       
       
        backButton = new ImageButton(getContext());
        backButton.setOnClickListener(this);
        backButton.setId(R.id.reward_toback_or_what);
        backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        RelativeLayout.LayoutParams backButton_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backButton_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        topBar.addView(backButton, backButton_lp);
        
        titleText = new TextView(getContext());
        titleText.setTextColor(0xff333333);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        RelativeLayout.LayoutParams title_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        title_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        topBar.addView(titleText, title_lp);
        
        // The subclass override runs before the subclass's own field initializers and constructor
        // body. It may use topBar, backButton and titleText, but not subclass fields.
        changeTopBar(context);
        
        RelativeLayout.LayoutParams status_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Starts hidden; subclasses show and hide it to report loading or failure.
        statusTips = new StatusTips(context);
        statusTips.setVisibility(View.GONE);
        status_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(statusTips, status_lp);
	}
	
	public abstract void changeTopBar(Context context);
}
