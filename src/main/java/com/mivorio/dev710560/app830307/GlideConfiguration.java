/*
 * Glide module that sets the preferred bitmap decode format to ARGB_8888 and adds no components of
 * its own.
 */
package com.mivorio.dev710560.app830307;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // ARGB_8888 = 32 bits per pixel
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps only the components it registers itself.
     */
    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
