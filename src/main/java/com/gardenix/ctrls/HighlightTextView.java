package com.gardenix.ctrls;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * A text view that shows a given word in the highlight color wherever it appears in its text, or
 * only where it first appears (setFirstHighlightText). The highlight holds for texts set later.
 */
public class HighlightTextView extends TextView {
    private String highlightText;
    private boolean firstOnly = false;
    private int highlightTextColor = 0xff333333;
    private CharSequence rawText = "";

    public HighlightTextView(Context context) {
        super(context);
    }

    public void setHighlightText(String text) {
        highlightText = text;
        firstOnly = false;
        setText(rawText);
    }

    public void setFirstHighlightText(String text) {
        highlightText = text;
        firstOnly = true;
        setText(rawText);
    }

    public void setHighlightTextColor(int color) {
        highlightTextColor = color;
        setText(rawText);
    }

    protected int getHighlightTextColor() {
        return highlightTextColor;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor sets the text before this class's fields are ready.
        if (text == null) {
            text = "";
        }
        rawText = text;
        super.setText(highlight(text.toString()), type);
    }

    /**
     * Builds the text as shown, with its highlight spans.
     */
    protected CharSequence highlight(String text) {
        if (TextUtils.isEmpty(highlightText)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf(highlightText);
        while (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(highlightTextColor), start, start + highlightText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (firstOnly) {
                break;
            }
            start = text.indexOf(highlightText, start + highlightText.length());
        }
        return spannable;
    }
}
