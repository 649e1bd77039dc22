/*
 * Plays one video with the Aliyun player onto this row's SurfaceView, with an image view that can
 * cover it with a still frame. The caller shows the cover with loadCover and starts playback with
 * loadVideo, passing its own listeners. It then hides the cover when those listeners report
 * progress. The public aliPlayer field holds the current player; it is null before the first load
 * and after release.
 */
package com.mellenor.tplayer.activity.carousel.holder;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.source.UrlSource;
import com.bumptech.glide.Glide;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.utils.LogUtil;

import java.io.File;

public class AliVideoViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "AliVideoViewHolder";

    public AliPlayer aliPlayer;

    private final SurfaceView surfaceView;
    private final ImageView coverView;

    public AliVideoViewHolder(@NonNull View itemView) {
        super(itemView);
        surfaceView = itemView.findViewById(R.id.aliSurfaceView);
        coverView = itemView.findViewById(R.id.aliVideoCover);
    }

    /**
     * 显示视频截图作为封面
     */
    public void loadCover(Context context, String file) {
        // The file is loaded asynchronously, but the cover becomes visible at once and hides the
        // surface until hideCover is called.
        Glide.with(context).load(new File(file)).into(coverView);
        coverView.setVisibility(View.VISIBLE);
    }

    public void hideCover() {
        coverView.setVisibility(View.GONE);
    }

    public void loadVideo(Context context, String url, IPlayer.OnStateChangedListener stateChangedListener,
                          IPlayer.OnRenderingStartListener renderingStartListener) {
        // 释放后的播放器不能再用，每次创建新的
        release();
        aliPlayer = AliPlayerFactory.createAliPlayer(context);
        aliPlayer.setOnStateChangedListener(stateChangedListener);
        aliPlayer.setOnRenderingStartListener(renderingStartListener);
        // Binds output to this row's surface before the source is set and prepare is called.
        aliPlayer.setDisplay(surfaceView.getHolder());
        // 与预加载相同的 CDN 地址，经缓存代理播放
        String proxyUrl = MellenorApplication.getProxy().getProxyUrl("http://cdn.example/" + url);
        UrlSource source = new UrlSource();
        source.setUri(proxyUrl);
        aliPlayer.setDataSource(source);
        // With auto-play on, prepare starts playback once the source is ready, so no separate
        // start call follows.
        aliPlayer.setAutoPlay(true);
        aliPlayer.prepare();
        LogUtil.info(TAG, "loadVideo url={} proxyUrl={}", url, proxyUrl);
    }

    /**
     * Does nothing when no player exists; otherwise frees it and clears the field so the next
     * loadVideo sees null.
     */
    public void release() {
        if (aliPlayer != null) {
            aliPlayer.release();
            aliPlayer = null;
        }
    }
}
