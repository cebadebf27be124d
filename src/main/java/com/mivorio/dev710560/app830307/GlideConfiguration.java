package com.mivorio.dev710560.app830307;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
    /**
     * Four bytes per pixel, so a 100x100 image takes 40,000 bytes.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 = 32 bits per pixel
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
