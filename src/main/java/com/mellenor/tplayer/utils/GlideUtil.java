/*
 * Builds the Glide options that preloading and display share, so both request the same size and
 * cache entry.
 */
package com.mellenor.tplayer.utils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class GlideUtil {

    public static RequestOptions createRequestOptions(int width, int height) {
        return new RequestOptions()
                .override(width, height)
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }
}
