package com.cyrevik.zad_ssaim;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configuration of the Glide image loader
 */
@SuppressWarnings("unused")
public class GlideConfiguration implements a {
    /**
     * Only the decode format is changed; all other builder settings keep their defaults.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB-8888 for better image quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
