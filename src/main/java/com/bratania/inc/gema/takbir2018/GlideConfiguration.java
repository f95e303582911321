package com.bratania.inc.gema.takbir2018;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // This requests 32-bit ARGB decoding, at 4 bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
