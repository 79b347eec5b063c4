/*
 * Draws a toggle as a rounded track with a white circular knob: yellow with the knob at the right
 * when on, pale with a grey outline and grey knob rim at the left when off. Each click flips isOn,
 * redraws and then tells the listener the new state. isOnSwtich sets the state without redrawing
 * or calling the listener.
 */
package com.gardenix.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.view.View;

import com.gardenix.utils.Utils;

public class SwitchView extends View{
	public boolean isOn = false;
	OnSwitchListener switchListener;
	public SwitchView(Context context) {
		super(context);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isOn = !isOn;
				invalidate();
				if(switchListener != null){
					switchListener.onSwitch(SwitchView.this, isOn);
				}
			}
		});
	}
	/**
	 * No invalidate here, so the change appears at the next draw and no listener is told.
	 */
	public void isOnSwtich(boolean isOn){
		this.isOn = isOn;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		int h = this.getHeight();
		int w = this.getWidth();
		// cw is the gap between the knob and the track edge. The knob centre is cw + radius from
		// the left when off and w - radius - cw when on. For example, with cw 2 and radius 24 in a
		// track 100 wide, the knob sits at x 26 or x 74.
		int cw = Utils.getRealPixel2(4)/2;
		int radius = Utils.getRealPixel2(48)/2;
		int center_y = h/2;
		RectF rectF;
		int circle_offsetX;
		// r is the corner radius of the track, half of a scaled 52, which gives the track rounded
		// ends.
		int r = Utils.getRealPixel2(52)/2;
		int color ;
		if(isOn){
			color = 0xfffebf27;
			circle_offsetX = w - radius - cw;
			rectF = new RectF(0, 0, w, h);
		}else{
			color = 0xfffafafa;
			circle_offsetX = cw + radius;
			rectF = new RectF(0, 0, w, h);
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);

		canvas.drawRoundRect(rectF, r, r, paint);
		if(!isOn){
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(0xffdddddd);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			canvas.drawRoundRect(rectF, r, r, paint);
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(0xffdddddd);
			canvas.drawCircle(circle_offsetX, center_y, radius+1, paint);
		}
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		canvas.drawCircle(circle_offsetX, center_y, radius, paint);
	}
	
	public void setOnSwitchListener(OnSwitchListener listener){
		switchListener = listener;
	}
	
	public interface OnSwitchListener{
		public void onSwitch(SwitchView v, boolean isOn);
	}
}
