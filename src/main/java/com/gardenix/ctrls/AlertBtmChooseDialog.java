/*
 * Builds a bottom sheet in code. It is a vertical layout with a container of choice rows, which
 * setChoooseItems fills, and a fixed cancel button below it, all placed at the bottom of the
 * window at full width. Tapping a row dismisses the sheet and passes the row's index to the
 * listener. The cancel button calls cancel(), which reaches the listener through the Dialog cancel
 * listener set in the constructor. The listener is read at tap time, so setOnChooseListener may
 * come before or after setChoooseItems.
 */
package com.gardenix.ctrls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * A sheet at the bottom of the screen listing choices above a cancel button. Choosing an item
 * closes the sheet and reports the item's index; the cancel button, the back key or a touch
 * outside report OnCancel.
 */
public class AlertBtmChooseDialog extends Dialog {
    public interface OnItemChooseListener {
        void OnItemChoose(int position);

        void OnCancel();
    }

    /**
     * Holds only the choice rows and their separators. The cancel button sits outside it, so
     * setChoooseItems can clear and refill it without touching cancel.
     */
    private LinearLayout itemLayout;
    private OnItemChooseListener chooseListener;

    public AlertBtmChooseDialog(Context context) {
        super(context, R.style.dialog);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(context.getResources().getColor(R.color.app_bg_color));

        itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(itemLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView cancelButton = makeItem(context, "取消");
        cancelButton.setTextColor(context.getResources().getColor(R.color.cancel_color));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() is what fires the OnCancelListener registered
                // below, and so OnCancel.
                cancel();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
        lp.topMargin = Utils.getRealPixel2(12);
        layout.addView(cancelButton, lp);

        setContentView(layout);
        // The window is set up after setContentView: it sits at the bottom and spans the screen
        // width, and its height follows the content.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Every cancel path ends here. A choice uses dismiss(), so choosing an item never reports
        // OnCancel.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (chooseListener != null) {
                    chooseListener.OnCancel();
                }
            }
        });
    }

    /**
     * Builds one centred row whose background is item_cilck while pressed and white otherwise;
     * each row gets its own StateListDrawable.
     */
    private TextView makeItem(Context context, String text) {
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        item.setTextColor(0xff333333);
        item.setGravity(Gravity.CENTER);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(context.getResources().getColor(R.color.item_cilck)));
        bg.addState(new int[]{}, new ColorDrawable(0xffffffff));
        item.setBackgroundDrawable(bg);
        return item;
    }

    public void setChoooseItems(String[] items) {
        // Rows from an earlier call are dropped first, so each call replaces the whole list. An
        // empty array leaves only the cancel button, and a null array throws NullPointerException
        // at items.length.
        itemLayout.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            // Separators go only between rows: three items give two lines, and none sits above the
            // first row.
            if (i > 0) {
                View line = new View(getContext());
                line.setBackgroundColor(getContext().getResources().getColor(R.color.framework_line_color));
                itemLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            // Each row captures its own index; for items {"A", "B"} a tap on B reports 1.
            final int position = i;
            TextView item = makeItem(getContext(), items[i]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the listener runs, so it is already closing
                    // when OnItemChoose is called.
                    dismiss();
                    if (chooseListener != null) {
                        chooseListener.OnItemChoose(position);
                    }
                }
            });
            itemLayout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100)));
        }
    }

    public void setOnChooseListener(OnItemChooseListener listener) {
        chooseListener = listener;
    }
}
