package com.bratania.inc.gema.takbir2018;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // This requests 32-bit ARGB decoding, at 4 bytes per pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
