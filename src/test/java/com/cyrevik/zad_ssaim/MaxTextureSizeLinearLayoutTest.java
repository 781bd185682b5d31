/*
 * Checks that MaxTextureSizeLinearLayout records the maximum bitmap size from its first draw into
 * the static BitmapLimits fields, then stops drawing. Canvases built by canvas report a chosen
 * hardware flag and chosen limits. A hardware draw stores its limits; a software draw stores
 * nothing, yet still turns drawing off.
 */
package com.cyrevik.zad_ssaim;

import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest {

    /**
     * Builds a Canvas that reports only the given acceleration flag and maximum bitmap size, so
     * the layout's reading can be checked against known numbers.
     */
    private static Canvas canvas(final boolean hardware, final int maxWidth, final int maxHeight) {
        return new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return hardware;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return maxWidth;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return maxHeight;
            }
        };
    }

    private static MaxTextureSizeLinearLayout layout() {
        return new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
    }

    @Test
    public void storesTheLimitsOfTheFirstHardwareDrawOnly() {
        // BitmapLimits is static and outlives each test, so it is zeroed first to make the stored
        // values observable.
        BitmapLimits.maxWidth = 0;
        BitmapLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout layout = layout();
        // A fresh layout must still draw, otherwise draw would never reach the code that reads the
        // limits.
        assertTrue(!layout.willNotDraw());
        layout.draw(canvas(true, 4096, 2048));
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
        assertTrue("no further draws", layout.willNotDraw());

        // Only the width is reset; staying zero after the software draw shows that nothing was
        // written.
        BitmapLimits.maxWidth = 0;
        MaxTextureSizeLinearLayout software = layout();
        software.draw(canvas(false, 4096, 2048));
        assertEquals("a software first draw stores nothing", 0, BitmapLimits.maxWidth);
        assertTrue(software.willNotDraw());
    }
}
