// Stand-in for the Tencent LiteAV SDK's VOD player listener (see TXVodPlayer); not the vendor's code.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXVodPlayListener {
    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
