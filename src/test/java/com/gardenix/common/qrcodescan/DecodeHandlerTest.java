/*
 * Checks that DecodeHandler, built with a null argument, finds no code in an all-zero frame and
 * then reports the frame as dark.
 */
package com.gardenix.common.qrcodescan;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecodeHandlerTest {

    @Test
    public void blackFrameIsTooDark() {
        DecodeHandler handler = new DecodeHandler(null);

        // a black frame: no code, and too dark
        assertNull(handler.decodeFrame(new byte[320 * 240 * 3 / 2], 320, 240, null));
        assertTrue(handler.isDark());
    }
}
