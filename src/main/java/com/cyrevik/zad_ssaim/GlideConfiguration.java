package com.cyrevik.zad_ssaim;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configuration of the Glide image loader
 */
@SuppressWarnings("unused")
public class GlideConfiguration implements GlideModule {
    /**
     * Only the decode format is changed; all other builder settings keep their defaults.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB-8888 for better image quality
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // No components are added to Glide's defaults.
    }
}
