/*
 * Fills the base popup with a rating summary: a title between two divider lines, a five-star bar,
 * a large score, a description, and a button that opens a rules link. The base constructor calls
 * setContentView, which builds these views and starts the scale-in animation through dialogShow.
 * Callers then pass values in with setAppraise, which also stores the link the rules button opens.
 */
package com.gardenix.home;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.IconButton;
import com.gardenix.mine.StarBar;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class AppraisePopupPage extends BasePopupPage {
    /**
     * These are assigned inside setContentView, which runs during the base constructor before this
     * class's field initializers; they therefore carry no initializer, because one would overwrite
     * the built view once super() returns.
     */
    private TextView titleText;
    
    private StarBar starBar;
    private TextView scoreText;
    private TextView descText;
    
    private IconButton rulesButton;
    /**
     * Its null initializer runs after setContentView, which does no harm because only setAppraise
     * assigns it; while it stays null the rules button does nothing.
     */
    private String rulesUrl = null;

    public AppraisePopupPage(Context context) {
        super(context);
    }
    
    /**
     * Called from setContentView during construction; contentContainer is already set because the
     * base class creates it before calling setContentView.
     */
    public void dialogShow(){
        // Scale the popup up from half size around its own center
        ScaleAnimation mAnimation = new ScaleAnimation(
                0.5f,
                1.0f,
                0.5f,
                1.0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        mAnimation.setDuration(300);
        contentContainer.startAnimation(mAnimation);
    }
    
    /**
     * A null title, score or description keeps the current text. The score string goes through
     * Float.parseFloat, so "4.5" sets the bar to 4.5 and shows "4.5", while a non-numeric string
     * throws NumberFormatException before any text changes. The rules URL is replaced even when
     * null, which makes the rules button do nothing.
     */
    public void setAppraise(String title, String appraise_score, String appraise_about_url, String desc) {
        if (appraise_score != null) {
            starBar.setRate(Float.parseFloat(appraise_score));
            scoreText.setText(appraise_score);
        }
        if (title != null) {
            titleText.setText(title);
        }
        if (desc != null) {
            descText.setText(desc);
        }
        rulesUrl = appraise_about_url;
    }
    
    @Override
    protected void setContentView(LinearLayout contentLayout) {
        // Side padding of 86 narrows the content further inside the container's own padding of 60.
        contentLayout.setPadding(Utils.getRealPixel2(86), 0, Utils.getRealPixel2(86), 0);
        LinearLayout.LayoutParams lp = null;
        
        RelativeLayout rl = new RelativeLayout(getContext());
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Utils.getRealPixel2(45);
        contentLayout.addView(rl, lp);
            titleText = new TextView(getContext());
            titleText.setId(Utils.generateViewId());
            titleText.setText("综合评分");
            titleText.setTextColor(0xff999999);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // The title is centered with 10 of margin on each side; the two MATCH_PARENT lines
            // below are bounded by LEFT_OF and RIGHT_OF the title, so each one fills the gap
            // between an edge and the title.
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.addRule(CENTER_HORIZONTAL);
            lp2.leftMargin = Utils.getRealPixel2(10);
            lp2.rightMargin = Utils.getRealPixel2(10);
            rl.addView(titleText, lp2);
            
            View v = new View(getContext());
            v.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
            lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
            lp2.addRule(CENTER_VERTICAL);
            lp2.addRule(LEFT_OF, titleText.getId());
            rl.addView(v, lp2);
            v = new View(getContext());
            v.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
            lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
            lp2.addRule(CENTER_VERTICAL);
            lp2.addRule(RIGHT_OF, titleText.getId());
            rl.addView(v, lp2);
        
        starBar = new StarBar(getContext());
        starBar.setMax(5);
        starBar.drawStar();
        starBar.isBigStar(true);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Utils.getRealPixel2(45);
        contentLayout.addView(starBar, lp);
        
        scoreText = new TextView(getContext());
        scoreText.setTextColor(0xff333333);
        scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
        // Negative bottom padding pulls the description up against the large score text.
        scoreText.setPadding(0, 0, 0, Utils.getRealPixel2(-8));
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Utils.getRealPixel2(20);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        contentLayout.addView(scoreText, lp);
        
        descText = new TextView(getContext());
        descText.setTextColor(0xff666666);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        contentLayout.addView(descText, lp);
        
        rulesButton = new IconButton(getContext());
        rulesButton.setTextColor(0xff999999, 0xffcccccc);
        rulesButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        rulesButton.setTextMarginLeft(Utils.getRealPixel2(10));
        rulesButton.setButtonImage(R.drawable.appraisepage_about, R.drawable.appraisepage_about);
        rulesButton.setIconSize(Utils.getRealPixel2(32), Utils.getRealPixel2(32));
        rulesButton.setText("评分规则");
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A large top margin separates the rules button from the score block, and the bottom
        // margin keeps it off the card's lower edge.
        lp.topMargin = Utils.getRealPixel2(115);
        lp.bottomMargin = Utils.getRealPixel2(25);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        contentLayout.addView(rulesButton, lp);
        rulesButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (v == rulesButton) {
                    if (rulesUrl != null) {
                        Main.getInstance().openLink(rulesUrl);
                    }
                }
            }
        });
        dialogShow();
    }
}
