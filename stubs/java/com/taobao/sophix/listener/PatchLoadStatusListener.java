/*
 * Stand-in for the Sophix hot-fix SDK (com.taobao.sophix), not the vendor's code: the patch load
 * callback interface.
 */
package com.taobao.sophix.listener;

public interface PatchLoadStatusListener {
    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
