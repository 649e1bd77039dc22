/*
 * Plays one video with the Tencent VOD player into this row's cloud video view, with an image
 * cover for a still frame. Unlike the Aliyun holder, it keeps one player across loadVideo calls
 * and only rebinds the view, listener and URL. release stops playback and drops the player.
 */
package com.mellenor.tplayer.activity.carousel.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.utils.LogUtil;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.File;

public class TxVideoViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "TxVideoViewHolder";

    public TXVodPlayer videoPlayer;

    private final TXCloudVideoView videoView;
    private final ImageView coverView;

    public TxVideoViewHolder(@NonNull View itemView) {
        super(itemView);
        videoView = itemView.findViewById(R.id.txVideoView);
        coverView = itemView.findViewById(R.id.txVideoCover);
    }

    /**
     * 显示视频截图作为封面
     */
    public void loadCover(Context context, String file) {
        Glide.with(context).load(new File(file)).into(coverView);
        coverView.setVisibility(View.VISIBLE);
    }

    public void hideCover() {
        coverView.setVisibility(View.GONE);
    }

    public void loadVideo(Context context, String url, ITXVodPlayListener listener) {
        // Reuses the existing player; a new one is created only on the first load or after
        // release.
        if (videoPlayer == null) {
            videoPlayer = new TXVodPlayer(context);
        }
        // View and listener are set again on every load, so a reused player draws here and reports
        // to the latest listener.
        videoPlayer.setPlayerView(videoView);
        videoPlayer.setVodListener(listener);
        // 与预加载相同的 CDN 地址，经缓存代理播放
        String proxyUrl = MellenorApplication.getProxy().getProxyUrl("http://cdn.example/" + url);
        LogUtil.info(TAG, "loadVideo url={} proxyUrl={}", url, proxyUrl);
        videoPlayer.startPlay(proxyUrl);
    }

    public void release() {
        if (videoPlayer != null) {
            // Stops playback and nulls the field, so the next loadVideo builds a new player.
            videoPlayer.stopPlay(true);
            videoPlayer = null;
        }
    }
}
