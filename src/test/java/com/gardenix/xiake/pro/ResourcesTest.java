package com.gardenix.xiake.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void resourcesResolveByTheIdsOfRJava() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(90, res.getInteger(R.integer.topbar_height));
        assertEquals(0xffffffff, res.getColor(R.color.white));
        Bitmap icon = ((BitmapDrawable) res.getDrawable(R.drawable.ic_launcher)).getBitmap();
        assertEquals(48, icon.getWidth());
        assertNotNull(res.getStringArray(R.array.default_smiley_texts)[0]);
        assertEquals(50, res.getStringArray(R.array.default_smiley_texts).length);
    }
}
