/*
 * Builds the popup in code: a full-screen dimmed layer with a sheet pinned to its bottom. The
 * sheet holds a hidden title, a container of rows filled by setItems, and a cancel button. The
 * cancel button closes the page through Main.getInstance().closePopupPage, while choice rows only
 * call the listener handed to setItems. The title appears only after setTitle.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

/**
 * A popup page listing choices under a title at the bottom of a dimmed screen, with a cancel
 * button that closes it. A choice goes to the listener with this page as the view; the listener
 * closes the page.
 */
public class ChoicePage extends BasePage {
    public interface OnChoiceClickListener {
        void onClick(View btn, int pos);
    }

    private TextView titleText;
    private LinearLayout itemLayout;

    public ChoicePage(Context context) {
        super(context);
        setBackgroundColor(0x80000000);
        // The dimmed layer is clickable so touches around the sheet are consumed; the sheet is
        // clickable for the same reason within its own bounds.
        setClickable(true);

        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(getResources().getColor(R.color.app_bg_color));
        sheet.setClickable(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // ALIGN_PARENT_BOTTOM pins the sheet to the bottom edge; its height follows its rows.
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(sheet, params);

        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        titleText.setTextColor(0xff999999);
        titleText.setGravity(Gravity.CENTER);
        titleText.setBackgroundColor(0xffffffff);
        titleText.setVisibility(View.GONE);
        sheet.addView(titleText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80)));

        itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        sheet.addView(itemLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView cancelButton = makeItem(context, "取消");
        cancelButton.setTextColor(getResources().getColor(R.color.cancel_color));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Main.getInstance().closePopupPage(ChoicePage.this);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
        // The top margin leaves a gap, showing the app_bg_color sheet background between the rows
        // and the cancel button.
        lp.topMargin = Utils.getRealPixel2(12);
        sheet.addView(cancelButton, lp);
    }

    private TextView makeItem(Context context, String text) {
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        item.setTextColor(0xff333333);
        item.setGravity(Gravity.CENTER);
        StateListDrawable bg = new StateListDrawable();
        // The row's background is item_cilck while pressed and white otherwise.
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.item_cilck)));
        bg.addState(new int[]{}, new ColorDrawable(0xffffffff));
        item.setBackgroundDrawable(bg);
        return item;
    }

    public void setTitle(String title) {
        titleText.setText(title);
        // Any call shows the title line, even with an empty string.
        titleText.setVisibility(View.VISIBLE);
    }

    public void setItems(String[] items, final OnChoiceClickListener listener) {
        // Earlier rows are removed first, so each call replaces the list; a null array throws
        // NullPointerException at items.length.
        itemLayout.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            // A separator goes above every row, including the first, so two items give two lines,
            // the first under the title or at the top of the sheet.
            View line = new View(getContext());
            line.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
            itemLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

            // pos is the row's index in items; with {"Camera", "Album"} a tap on Album passes 1.
            final int pos = i;
            TextView item = makeItem(getContext(), items[i]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener the rows do nothing when tapped, and no row tap closes
                    // the page by itself.
                    if (listener != null) {
                        listener.onClick(ChoicePage.this, pos);
                    }
                }
            });
            itemLayout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100)));
        }
    }
}
