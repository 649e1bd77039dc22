// Stand-in for the Tencent LiteAV SDK: only the snapshot callback interface that TXVodPlayer uses; not the vendor's code.
package com.tencent.rtmp;

import android.graphics.Bitmap;

public class TXLivePlayer {

    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bmp);
    }
}
