package com.gardenix.ctrls;

import android.content.Context;

import com.gardenix.utils.Utils;

/**
 * A read-only row of five stars showing a rating, with half stars. It is mine.StarBar set up once
 * with five stars; style 1 gives small stars, the default big ones.
 */
public class StarBar extends com.gardenix.mine.StarBar {

    public StarBar(Context context) {
        this(context, 0);
    }

    public StarBar(Context context, int style) {
        super(context);
        int size = Utils.getRealPixel2(style == 1 ? 22 : 30);
        setMax(5);
        setStarW(size);
        setStarH(size);
        setSpace(Utils.getRealPixel2(style == 1 ? 6 : 10));
        isBigStar(style != 1);
        drawStar();
        setRate(0);
    }

    public void setStarNum(float num) {
        setRate(num);
    }
}
