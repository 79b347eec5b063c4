/*
 * Replaces the parent's highlight step so that every run of digits, with an optional decimal part,
 * gets a color span in the parent's highlight color, plus a bold span when bold is set. The
 * parent's setText calls this step for every text that is set, so later texts are styled the same
 * way.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text view that shows every number in its text in the highlight color, bold if asked.
 */
public class NumberHighlightTextView extends HighlightTextView {
    /**
     * Matches for example "12" and "3.75"; in "3." only the "3" is matched, and a minus sign is
     * left unstyled.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");
    private boolean bold = false;

    public NumberHighlightTextView(Context context) {
        super(context);
    }

    public void setHightLightBold(boolean bold) {
        this.bold = bold;
        // Setting the current text again runs highlight with the new flag; toString drops the old
        // spans first.
        setText(getText().toString());
    }

    @Override
    protected CharSequence highlight(String text) {
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = NUMBER.matcher(text);
        while (matcher.find()) {
            spannable.setSpan(new ForegroundColorSpan(getHighlightTextColor()), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (bold) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
