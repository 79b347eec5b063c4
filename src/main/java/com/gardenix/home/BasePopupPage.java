/*
 * Provides the frame shared by popup pages: a dimmed full-page background, a centered container
 * holding a white rounded card, and a close button under the card that triggers the activity's
 * back press. Subclasses fill the card in setContentView, which runs inside this constructor,
 * before any subclass field initializer or constructor body.
 */
package com.gardenix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public abstract class BasePopupPage extends BasePage {
    private ImageView closeButton;
    
    protected RelativeLayout contentContainer;
    
    public BasePopupPage(Context context) {
        super(context);
        buildPopupLayout();
    }
    
    private void buildPopupLayout() {
        LayoutParams lp = null;
        
        // Semi-transparent black covers the page behind the popup.
        setBackgroundColor(0x99000000);

        contentContainer = new RelativeLayout(getContext());
        contentContainer.setPadding(Utils.getRealPixel2(60), 0, Utils.getRealPixel2(60), 0);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(contentContainer, lp);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(Utils.getRealPixel2(10));
            drawable.setColor(0xffffffff);
            LinearLayout contentLayout = new LinearLayout(getContext());
            // The card needs an id so the close button can be placed BELOW it.
            contentLayout.setId(Utils.generateViewId());
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundDrawable(drawable);
            contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            contentContainer.addView(contentLayout, lp);
            // Subclass content is added here, after contentContainer exists and before the close
            // button is created, so subclasses may animate contentContainer but cannot reach the
            // close button.
            setContentView(contentLayout);
            
            closeButton = new ImageView(getContext());
            closeButton.setBackground(Utils.newSelector(getContext(), R.drawable.appraise_close_normal, R.drawable.appraise_close_pressl));
            lp = new LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.BELOW, contentLayout.getId());
            lp.topMargin = Utils.getRealPixel2(60);
            contentContainer.addView(closeButton, lp);
            closeButton.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Assumes an Activity context; the back press dismisses the popup the same way
                    // the system back key would.
                    Activity activity = (Activity) getContext();
                    activity.onBackPressed();
                }
            });
    }
    
    protected abstract void setContentView(LinearLayout contentLayout);
}
