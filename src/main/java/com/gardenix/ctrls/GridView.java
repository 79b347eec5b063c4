package com.gardenix.ctrls;

import android.content.Context;

/**
 * The app's grid view.
 */
public class GridView extends android.widget.GridView {

    public GridView(Context context) {
        super(context);
    }
}
