package com.gardenix.common.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DecodeHandlerTest {

    /**
     * A landscape camera frame (Y plane) that shows the code upright in the top left corner once
     * turned for portrait.
     */
    private static byte[] cameraFrame(BitMatrix qr, int width, int height) {
        byte[] y = new byte[width * height * 3 / 2];
        int ox = 0;
        int oy = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // portrait pixel shown at (height - 1 - row, col)
                int px = height - 1 - row - ox;
                int py = col - oy;
                boolean black = px >= 0 && py >= 0 && px < qr.getWidth() && py < qr.getHeight() && qr.get(px, py);
                y[row * width + col] = (byte) (black ? 16 : 235);
            }
        }
        return y;
    }

    @Test
    public void qrCodeInCameraFrameIsDecoded() throws Exception {
        DecodeHandler handler = new DecodeHandler(null);

        // a black frame: no code, and too dark
        assertNull(handler.decodeFrame(new byte[320 * 240 * 3 / 2], 320, 240, null));
        assertTrue(handler.isDark());

        BitMatrix qr = new QRCodeWriter().encode("https://share.example/qr/42", BarcodeFormat.QR_CODE, 120, 120);
        final AtomicReference<Result> result = new AtomicReference<Result>();
        handler.setOnDecodeCompleteListener(new DecodeHandler.OnDecodeCompleteListener() {
            @Override
            public void onComplete(Result rawResult) {
                result.set(rawResult);
            }
        });
        // the scan area, in the turned frame, covers only the corner with the code
        handler.decodeYuv(cameraFrame(qr, 320, 240), 320, 240, new Rect(0, 0, 130, 130));

        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no decode result", result.get());
        assertEquals("https://share.example/qr/42", result.get().getText());
        assertFalse(handler.isDark());
    }
}
