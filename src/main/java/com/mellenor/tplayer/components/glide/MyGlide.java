package com.mellenor.tplayer.components.glide;

import com.bumptech.glide.module.AppGlideModule;

/**
 * 自定义 AppGlideModule
 */
public class MyGlide extends AppGlideModule {

    /**
     * 不从 manifest 的 meta-data 中解析 GlideModule
     */
    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false skips manifest GlideModule lookup, so only this module applies.
        return false;
    }
}
