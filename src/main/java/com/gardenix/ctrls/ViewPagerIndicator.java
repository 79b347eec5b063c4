/*
 * A horizontal scroll view holding one TabStrip, a LinearLayout of TextView titles that draws the
 * base line and the current line after its children. Each setter stores its value and reapplies
 * what it affects: applyLayout for sizes and mode, applyStyle for colours and text sizes, or just
 * a redraw of the strip for line settings. setCurItem restyles the titles and scrolls to the
 * current one, while updatePosition only moves the drawn line, so both are needed to keep the two
 * in step. The line's ends come from each title's measured text width, so they follow the text
 * rather than the title's box.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;

/**
 * A row of tab titles over a thin base line, with a thicker line under the current title. The
 * page's pager moves the line with updatePosition and sets the current title with setCurItem; a
 * tap on a title makes it current and is reported to the change listener.
 *
 * In mode 2 the titles take their own width, itemSpace apart, centred in the row. In the other
 * modes each title gets itemWidth, or an equal share of the row when no item width is set.
 * The titles sit bottomSpace above the bottom; the current line reaches textLineMargin past
 * either end of its title.
 */
public class ViewPagerIndicator extends HorizontalScrollView {
    public interface OnChangePageListener {
        void onChange(int curItem);
    }

    /**
     * The scroll view's only child; its children are the titles, in setItems order.
     */
    private TabStrip strip;
    private int mode = 0;
    /**
     * Index of the title styled as current; it can differ from linePosition while the line is
     * between titles.
     */
    private int curItem = 0;
    private int linePosition = 0;
    private float lineOffset = 0;

    private int selectedTextColor = 0xff333333;
    private int normalTextColor = 0xff777777;
    /**
     * Text sizes are in dip.
     */
    private int selectedTextSize = 16;
    private int normalTextSize = 16;
    private int selectedLineColor = 0xfffebf27;
    /**
     * Zero is a fully transparent colour, so the base line does not show until setLineColors gives
     * it one.
     */
    private int normalLineColor = 0;
    private int selectedLineHeight = Utils.getRealPixel2(4);
    /**
     * Line heights are in pixels, drawn up from the strip's bottom.
     */
    private int normalLineHeight = 1;
    private int itemSpace = 0;
    private int itemWidth = 0;
    private int bottomSpace = 0;
    private int textLineMargin = Utils.getRealPixel2(10);
    private int heightType = LayoutParams.MATCH_PARENT;

    private OnChangePageListener changePageListener;

    public ViewPagerIndicator(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        strip = new TabStrip(context);
        // applyLayout reads these FrameLayout params back, so they must be set before it runs.
        addView(strip, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyLayout();
    }

    public void setOnChangePageListener(OnChangePageListener listener) {
        changePageListener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
        applyLayout();
    }

    public void setItems(String[] items) {
        // Old titles and their listeners are dropped; curItem keeps its value, and if it is past
        // the new titles, none is styled as current.
        strip.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            TextView item = new TextView(getContext());
            item.setText(items[i]);
            item.setSingleLine();
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap moves the line straight onto the title with no offset, then tells the
                    // listener so it can move its pages.
                    setCurItem(index);
                    updatePosition(index, 0);
                    if (changePageListener != null) {
                        changePageListener.onChange(index);
                    }
                }
            });
            strip.addView(item);
        }
        applyLayout();
        applyStyle();
    }

    public void setTextColors(int selected, int normal) {
        selectedTextColor = selected;
        normalTextColor = normal;
        applyStyle();
    }

    public void setTextSize(int selected, int normal) {
        selectedTextSize = selected;
        normalTextSize = normal;
        applyStyle();
    }

    public void setLineColors(int selected, int normal) {
        selectedLineColor = selected;
        normalLineColor = normal;
        strip.invalidate();
    }

    public void setLineHeight(int selected, int normal) {
        selectedLineHeight = selected;
        normalLineHeight = normal;
        strip.invalidate();
    }

    public void setItemSpace(int space) {
        itemSpace = space;
        applyLayout();
    }

    public void setItemWidth(int width) {
        itemWidth = width;
        applyLayout();
    }

    public void setBottomSpace(int space) {
        bottomSpace = space;
        applyLayout();
    }

    public void setTextLineMargin(int margin) {
        textLineMargin = margin;
        strip.invalidate();
    }

    /**
     * LayoutParams.WRAP_CONTENT lets the row take the titles' height instead of the view's.
     */
    public void setHeightType(int type) {
        heightType = type;
        applyLayout();
    }

    public int getCurItem() {
        return curItem;
    }

    public void setCurItem(int item) {
        curItem = item;
        applyStyle();
        // getChildAt returns null for an index outside the titles; then the titles are only
        // restyled.
        View child = strip.getChildAt(item);
        if (child != null) {
            // Brings the current title to the middle of the row where the row can scroll.
            smoothScrollTo(child.getLeft() + child.getWidth() / 2 - getWidth() / 2, 0);
        }
    }

    /**
     * Places the current line offset (0 to 1) of the way from title position to the next one.
     */
    public void updatePosition(int position, float offset) {
        // Position 1 with offset 0.5 puts the line halfway between titles 1 and 2.
        linePosition = position;
        lineOffset = offset;
        strip.invalidate();
    }

    private void applyLayout() {
        // In mode 2 fillViewport is off, so the strip wraps its titles and can be wider than the
        // view and scroll; in the other modes it stretches to at least the view's width.
        boolean wrap = mode == 2;
        setFillViewport(!wrap);
        FrameLayout.LayoutParams stripParams = (FrameLayout.LayoutParams) strip.getLayoutParams();
        stripParams.width = wrap ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        stripParams.height = heightType;
        // Centres a wrapped strip that is narrower than the view.
        stripParams.gravity = Gravity.CENTER_HORIZONTAL;
        strip.setLayoutParams(stripParams);
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView item = (TextView) strip.getChildAt(i);
            LinearLayout.LayoutParams lp;
            if (wrap) {
                lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightType);
                // Only the gaps between titles get itemSpace; the first title has no left margin.
                lp.leftMargin = i > 0 ? itemSpace : 0;
            } else if (itemWidth > 0) {
                lp = new LinearLayout.LayoutParams(itemWidth, heightType);
            } else {
                // Zero width with weight 1 shares the strip's width equally: four titles in 1080
                // pixels get 270 each.
                lp = new LinearLayout.LayoutParams(0, heightType, 1);
            }
            item.setLayoutParams(lp);
            // Text sits at the bottom of each title, and the bottomSpace padding lifts it off the
            // strip's bottom, where the lines are drawn.
            item.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            item.setPadding(0, 0, 0, bottomSpace);
        }
    }

    /**
     * Every title is reset, so one pass handles any change of curItem or style.
     */
    private void applyStyle() {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView item = (TextView) strip.getChildAt(i);
            boolean selected = i == curItem;
            item.setTextColor(selected ? selectedTextColor : normalTextColor);
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, selected ? selectedTextSize : normalTextSize);
        }
        strip.invalidate();
    }

    private class TabStrip extends LinearLayout {
        private Paint paint = new Paint();

        public TabStrip(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Drawn after the children, so the lines lie over the titles.
            super.dispatchDraw(canvas);
            int height = getHeight();
            paint.setColor(normalLineColor);
            canvas.drawRect(0, height - normalLineHeight, getWidth(), height, paint);

            // No current line is drawn when linePosition has no title, e.g. before setItems.
            TextView from = (TextView) getChildAt(linePosition);
            if (from == null) {
                return;
            }
            TextView to = (TextView) getChildAt(linePosition + 1);
            float left = lineLeft(from);
            float right = lineRight(from);
            // Each end moves toward the next title's end by lineOffset: with the line at 100..200,
            // the next title's at 300..420 and offset 0.25, it spans 150..255. On the last title
            // there is no next one, and the line stays put.
            if (to != null && lineOffset > 0) {
                left += (lineLeft(to) - left) * lineOffset;
                right += (lineRight(to) - right) * lineOffset;
            }
            paint.setColor(selectedLineColor);
            canvas.drawRect(left, height - selectedLineHeight, right, height, paint);
        }

        private float lineLeft(TextView item) {
            // The centre of the title's box, less half the measured text width and textLineMargin:
            // a title at 0 that is 200 wide, with 80-pixel text and margin 10, gives 50.
            return item.getLeft() + item.getWidth() / 2f - item.getPaint().measureText(item.getText().toString()) / 2 - textLineMargin;
        }

        private float lineRight(TextView item) {
            // The mirror of lineLeft: for the same title it gives 150.
            return item.getLeft() + item.getWidth() / 2f + item.getPaint().measureText(item.getText().toString()) / 2 + textLineMargin;
        }
    }
}
