/*
 * Adds a checked flag to a plain View and feeds it into the drawable state, so state-list
 * drawables redraw when the flag flips.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;

/**
 * A view that is either checked or not. Its drawables (e.g. a load_checked_selector background)
 * see the state as state_checked.
 */
public class CheckableView extends View implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked = false;

    public CheckableView(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        // Redraws only on a real change; setting the same value twice does nothing.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room to add state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
