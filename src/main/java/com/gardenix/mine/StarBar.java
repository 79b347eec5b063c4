/*
 * Draws a horizontal row of max star images and paints each one on, off or half to show a rating.
 * The setters for max, size, spacing, big-star mode, initial rating and touch must be called
 * before drawStar, which builds the stars. setRate, called from code or from a star tap when
 * touchable, repaints the stars and passes the rating to the OnStarChooseListener. setRate reads
 * stars up to max, so drawStar must have run first.
 */
package com.gardenix.mine;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;

public class StarBar extends LinearLayout {

    public interface OnStarChooseListener{
    	void onChoose(float rate);
    }
    
    private int max = 0;
    private ArrayList<ImageView> stars = new ArrayList<ImageView>();
    private boolean touchable = false;
    /**
     * A value of -1 means unset; drawStar turns it into WRAP_CONTENT.
     */
    private int starWidth = -1;
    private int starHeight = -1;
    private int spacing  = Utils.getRealPixel2(30);
    private OnStarChooseListener listener;
    private boolean bigStar =  false;
    /**
     * The last rating set; if it is above 0 when drawStar runs, it is painted once the stars
     * exist.
     */
    public float mRating = -1;
    
    public StarBar(Context context) {
        super(context);
    }

	public void drawStar(){
		stars.clear();
		for(int i = 0; i < max; i++){
			ImageView star = new ImageView(getContext());
			// Stars start as small empty images whatever the big-star mode; setRate picks the
			// sized images.
			star.setImageResource(R.drawable.starbar_small_off);
			// The index tag lets the tap handler turn the tapped star into a whole rating: tag 2
			// gives 3.
			star.setTag(i);
			
			if(starWidth == -1) {
				starWidth = LayoutParams.WRAP_CONTENT;
			}
            if(starHeight == -1) {
            	starHeight = LayoutParams.WRAP_CONTENT;
			}
			
			LayoutParams params = new LayoutParams(starWidth, starHeight);
			params.gravity = Gravity.CENTER_VERTICAL;
			// Spacing goes after every star but the last, so the row has no trailing gap.
			if(i != max - 1){
				params.rightMargin = spacing;
			}
			addView(star, params);
			
            stars.add(star);
			
            star.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(touchable){
						int tag = (Integer)v.getTag();
						float rate = tag + 1;
						setRate(rate);
					}
				}
            	
            });
		}
		
		if(mRating > 0){
			setRate(mRating);

			if(listener != null){
	    		listener.onChoose(mRating);
	    	}
		}

	}
	
	public int getMax() {
		return max;
	}
	
    /**
     * Affects only the images chosen by later setRate calls.
     */
    public void isBigStar(boolean big) {
    	bigStar = big;
	}
	
	public void setBigStar(ImageView imageView, boolean bigStar, boolean isChoose) {
		
		int imageRes;
		if(bigStar) {
			if(isChoose) {
				imageRes = R.drawable.starbar_big_on;
			} else {
				imageRes = R.drawable.starbar_big_off;
			}
		} else {
			if(isChoose) {
				imageRes = R.drawable.starbar_small_on;
			} else {
				imageRes = R.drawable.starbar_small_off;
			}
		}
		imageView.setImageResource(imageRes);
	}
	
	
	public void setMax(int max) {
		this.max = max;
	}
	
	public void setOnStarChooseListener(OnStarChooseListener l){
		listener = l;
	}

	/**
	 * Example with max 5 and rate 3.5: starRate starts at 3, and the fraction 0.5 raises it to 4.
	 * Stars 0 to 2 satisfy i <= 2.5 and are on, star 3 gets the half image, and star 4 is off. A
	 * rate of 0 or less leaves every star off.
	 */
	public void setRate(float rate){
		mRating = rate;
		int starRate = (int)rate;
		float fraction = rate - (int)rate;
		boolean showHalfBigStar = fraction > 0 ? true : false;
		if(showHalfBigStar){
			starRate += 1;
		}
		
		for(int i = 0; i < max; i++){
			ImageView imageView = stars.get(i);
			if(i <= rate -1){
				setBigStar(imageView, bigStar, true);
			}
			else{
				setBigStar(imageView, bigStar, false);
			}
			
			
			if(showHalfBigStar && i == starRate - 1){
				imageView.setImageResource(R.drawable.starbar_big_half);
			}
		}
		
		
	    if(listener != null){
	    	listener.onChoose(mRating);
	    }
	    
	}
	
	/**
	 * Stores the rating without painting or notifying; drawStar applies it later.
	 */
	public void setRateInit(float rate) {
		mRating = rate;
	}
	
	public void setSpace(int interval){
		spacing = interval;
	}
	
	public void setStarH(int height) {
		starHeight = height;
	}
	
	public void setStarW(int width) {
		starWidth = width;
	}

	public void setTouch(boolean touch){
		touchable = touch;
	}
}
