package com.cyrevik.zad_ssaim;

/**
 * The largest bitmap the hardware canvas can draw, 0 until MaxTextureSizeLinearLayout has seen
 * one.
 */
final class BitmapLimits {
    static int maxWidth;
    static int maxHeight;

    private BitmapLimits() {
    }
}
