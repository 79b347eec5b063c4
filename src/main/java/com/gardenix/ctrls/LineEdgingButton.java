/*
 * Draws a button as two nested rounded rectangles. The FrameLayout's own background is the line
 * color, and its padding of lineWidth on each side insets a centered TextView whose background is
 * the inside color, so a band of line color lineWidth wide shows around the label. Each color
 * setter stores its normal and pressed values and rebuilds the matching background through
 * Utils.newSelector. setRadius rebuilds both backgrounds from the stored colors, so colors and
 * radius can be set in either order. Colors that have not been set yet stay 0.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;

public class LineEdgingButton extends FrameLayout {
    /**
     * The label fills the frame (MATCH_PARENT), so only the frame's padding separates it from the
     * outline.
     */
    private TextView label;
    private int lineColorNormal;
    private int lineColorPressed;
    private int insideColorNormal;
    private int insideColorPressed;
    private int lineWidth;
    private float radius;
    
    public LineEdgingButton(Context context) {
        super(context);
        initViews(context);
    }
    
    public LineEdgingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    
    public LineEdgingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
    
    /**
     * Builds a filled rectangle of the given color, with rounded corners only for a positive
     * radius; 0 or a negative value gives square corners (e.g. radius 0 minus 1 = -1 for the inner
     * fill).
     */
    private GradientDrawable createRoundedBackground(int color, float radius) {
        GradientDrawable gd = new GradientDrawable();
        if (radius > 0) {
            gd.setCornerRadius(radius);
        }
        gd.setColor(color);
        return gd;
    }
    
    private void initViews(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, params);
    }
    
    public CharSequence getText() {
        return label.getText();
    }
    
    /**
     * The same color is stored for both the normal and pressed states, so pressing does not change
     * the fill.
     */
    public void setInsideColor(int color) {
        insideColorNormal = color;
        insideColorPressed = color;
        label.setBackgroundDrawable(Utils.newSelector(createRoundedBackground(insideColorNormal, radius), createRoundedBackground(insideColorNormal, radius)));
    }
    
    public void setInsideColor(int colorNormal, int colorPressed) {
        insideColorNormal = colorNormal;
        insideColorPressed = colorPressed;
        // The inner fill uses radius - 1 so its corners sit slightly inside the outline's curve;
        // e.g. radius 10 gives an inner radius of 9.
        label.setBackgroundDrawable(Utils.newSelector(createRoundedBackground(insideColorNormal, radius - 1), createRoundedBackground(insideColorPressed, radius - 1)));
    }
    
    public void setLineColor(int colorNormal, int colorPressed) {
        lineColorNormal = colorNormal;
        lineColorPressed = colorPressed;
        setBackgroundDrawable(Utils.newSelector(createRoundedBackground(lineColorNormal, radius), createRoundedBackground(lineColorPressed, radius)));
    }
    
    public void setLineWitdth(int width) {
        lineWidth = width;
        // The padding is what exposes the outline: a width of 3 leaves a 3-pixel band of the frame
        // background on every side of the label.
        setPadding(lineWidth, lineWidth, lineWidth, lineWidth);
    }
    
    /**
     * Both backgrounds are rebuilt from the stored colors, so a radius set after the colors takes
     * effect without setting the colors again.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        setBackgroundDrawable(Utils.newSelector(createRoundedBackground(lineColorNormal, this.radius), createRoundedBackground(lineColorPressed, this.radius)));
        label.setBackgroundDrawable(Utils.newSelector(createRoundedBackground(insideColorNormal, this.radius - 1), createRoundedBackground(insideColorPressed, this.radius - 1)));
    }
    
    public void setSingleLine() {
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
    }
    
    public void setText(String text) {
        label.setText(text);
        label.invalidate();
    }
    
    public void setTextColor(int colorNormal, int colorPressed) {
        label.setTextColor(Utils.createColorStateList(colorNormal, colorPressed));
    }
    
    public void setTextGravity(int gravity) {
        label.setGravity(gravity);
        label.invalidate();
    }
    
    /**
     * Sets only horizontal padding; top and bottom padding are reset to 0.
     */
    public void setTextLeftRightPadding(int padding) {
        label.setPadding(padding, 0, padding, 0);
    }
    
    /**
     * The size is read as dip, not the sp unit that TextView.setTextSize(float) uses.
     */
    public void setTextSize(float size) {
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
}
