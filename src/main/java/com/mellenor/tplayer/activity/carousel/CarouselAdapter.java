/*
 * Runs a looping slideshow of programs in a RecyclerView. setPrograms supplies the list,
 * onCreateViewHolder picks an image holder or one of two video holders from the view type and the
 * player choice, and onBindViewHolder prepares only images. Playback is started from the scroll
 * listener: each scroll takes the first visible position, works out the next one, and either posts
 * a delayed scroll for an image or starts the video and scrolls once the player reports its end. A
 * cover file is kept per video URL; if it exists it is shown until the video renders, and if not a
 * frame is captured into it.
 */
package com.mellenor.tplayer.activity.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.player.IPlayer;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXVodPlayer;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.activity.carousel.holder.AliVideoViewHolder;
import com.mellenor.tplayer.activity.carousel.holder.ImageViewHolder;
import com.mellenor.tplayer.activity.carousel.holder.TxVideoViewHolder;
import com.mellenor.tplayer.components.model.Program;
import com.mellenor.tplayer.utils.ConfigUtil;
import com.mellenor.tplayer.utils.LogUtil;
import com.mellenor.tplayer.utils.SnapShotUtil;

import java.io.File;
import java.util.List;

public class CarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "CarouselAdapter";

    /**
     * Both are recomputed in onScrolled; nextIndex wraps to 0 after the last item.
     */
    private int currentIndex = 0;
    private int nextIndex = 0;

    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Set in onScrolled and read again in onViewDetachedFromWindow to release its player.
     */
    private RecyclerView.ViewHolder currentViewHolder;

    /**
     * Read once in the constructor; it decides both which video holder is inflated and which
     * branch plays it.
     */
    private boolean isTxPlayer;

    private List<Program> programs;

    public CarouselAdapter(Context context,RecyclerView recyclerView){
        this.context = context;
        this.recyclerView = recyclerView;
        // This listener is the only thing that starts playback. Each programmatic scroll below
        // re-enters onScrolled and moves the show on by one item.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                CarouselAdapter.this.onScrolled();
            }
        });
        // The RecyclerView must already have a LinearLayoutManager: any other manager fails this
        // cast, and none leaves a null that onScrolled would dereference.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        isTxPlayer = ConfigUtil.isTxPlayer(context);
    }

    public void onScrolled(){
        currentIndex = layoutManager.findFirstVisibleItemPosition();
        // With 3 items, position 0 gives next 1 and position 2 gives next 0. With a single item, 0
        // < 0 is false, so next is 0. A position of -1 (nothing visible) yields next 0 and no
        // holder below.
        if (currentIndex < getItemCount() - 1){
            nextIndex = currentIndex + 1;
        } else {
            nextIndex = 0;
        }
        currentViewHolder = recyclerView.findViewHolderForAdapterPosition(currentIndex);
        // The holder is null when the position has not been laid out, and in that case nothing is
        // started.
        if (currentViewHolder != null){
            Program program = programs.get(currentIndex);
            if (currentViewHolder instanceof ImageViewHolder){
                // The configured value is in seconds and becomes milliseconds, so 5 becomes 5000.
                // Without it, the program's own show time is passed to postDelayed unchanged.
                Integer imageShowTime = ConfigUtil.getImageShowTime(context); // 秒
                if (imageShowTime != null){
                    imageShowTime = imageShowTime * 1000;
                } else {
                    imageShowTime = program.getShowTime().intValue();
                }
                LogUtil.info(TAG,"imageShowTime="+imageShowTime);
                LogUtil.info(TAG,"【Play Image】 current={} next={} url={}",currentIndex,nextIndex,((ImageViewHolder)currentViewHolder).getProgram().getUrl());
                final Integer finalImageShowTime = imageShowTime;
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // nextIndex is read when the runnable fires, not when it is posted.
                        scrollToPosition(nextIndex);
                    }
                }, finalImageShowTime);
            } else if (currentViewHolder instanceof TxVideoViewHolder || currentViewHolder instanceof AliVideoViewHolder){
                LogUtil.info(TAG,"【Play Video】 index={} isTxPlayer={}",currentIndex,isTxPlayer);
                if (isTxPlayer){
                    final TxVideoViewHolder videoViewHolder = (TxVideoViewHolder)currentViewHolder;
                    final String snapFile = SnapShotUtil.getSnapFileName(context,program.getUrl());
                    File file = new File(snapFile);
                    // Checked once, before loading, and captured for the listeners so that a file
                    // written during this run does not change their branch.
                    final boolean isSnapExits = file.exists();
                    if (isSnapExits){
                        LogUtil.info(TAG,"loadCover txPlayer index={}",currentIndex);
                        videoViewHolder.loadCover(context,snapFile);
                    }
                    videoViewHolder.loadVideo(context, program.getUrl(), new ITXVodPlayListener() {
                        @Override
                        public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
                            // first frame received
                            if (event == 2003){
                                // With no stored cover, the first frame is captured and saved so
                                // that later passes can show it as the cover.
                                if (!isSnapExits){
                                    videoViewHolder.videoPlayer.snapshot(new TXLivePlayer.ITXSnapshotListener() {
                                        @Override
                                        public void onSnapshot(Bitmap bitmap) {
                                            SnapShotUtil.saveBitmapAsJpg(bitmap,snapFile);
                                            LogUtil.info(TAG,"onBindViewHolder txPlayer createSnapshot url={}",snapFile);
                                        }
                                    });
                                }else {
                                    // The cover loaded above stays over the video until the first
                                    // frame arrives.
                                    videoViewHolder.hideCover();
                                }
                            }
                            // playback ended or failed
                            else if(event == -2301
                                    || event == 2006
                                    || event == -2303
                                    || event == -2304) {
                                if(getItemCount() == 1){  //只有一个视频循环播放
                                    player.resume();
                                    return;
                                }
                                // The scroll is issued before the player is stopped.
                                scrollToPosition(nextIndex);
                                player.stopPlay(true);
                            }
                        }

                        @Override
                        public void onNetStatus(TXVodPlayer player, Bundle status) {

                        }
                    });
                }else {
                    final AliVideoViewHolder videoViewHolder = (AliVideoViewHolder)currentViewHolder;
                    final String snapFile = SnapShotUtil.getSnapFileName(context,program.getUrl());
                    File file = new File(snapFile);
                    final boolean isSnapExits = file.exists();
                    if (isSnapExits){
                        LogUtil.info(TAG,"loadCover aliPlayer index={}",currentIndex);
                        videoViewHolder.loadCover(context,snapFile);
                    }
                    videoViewHolder.loadVideo(context,program.getUrl(), new IPlayer.OnStateChangedListener() {
                        @Override
                        public void onStateChanged(int state) {
                            // completed or error
                            if (state == 6 || state == 7){
                                // With a single item a scroll to it fires no callback, so the
                                // item is started again here.
                                if (getItemCount() == 1){  //只有一个视频循环播放
                                    CarouselAdapter.this.onScrolled();
                                    return;
                                }
                                scrollToPosition(nextIndex);
                                // Released after the scroll, which has already started the next
                                // item via onScrolled.
                                videoViewHolder.aliPlayer.release();
                            }
                        }
                    }, new IPlayer.OnRenderingStartListener() {
                        @Override
                        public void onRenderingStart() {
                            if (!isSnapExits){
                                // The listener is installed before snapshot() is called so that
                                // the captured frame is delivered to it.
                                videoViewHolder.aliPlayer.setOnSnapShotListener(new IPlayer.OnSnapShotListener() {
                                    @Override
                                    public void onSnapShot(Bitmap bitmap, int width, int height) {
                                        SnapShotUtil.saveBitmapAsJpg(bitmap,snapFile);
                                        LogUtil.info(TAG,"onBindViewHolder aliPlayer createSnapshot url={}",snapFile);
                                    }
                                });
                                videoViewHolder.aliPlayer.snapshot();
                            }else {
                                videoViewHolder.hideCover();
                            }
                        }
                    });
                }
            }
        }
    }

    private void scrollToPosition(int position){
        recyclerView.scrollToPosition(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only view type 1 gets a video holder; every other type, including the image type 2, gets
        // an image holder.
        if (viewType == 1){
            if (isTxPlayer){
                View view = inflater.inflate(R.layout.view_item_video_tx,parent,false);
                return new TxVideoViewHolder(view);
            }else {
                View view = inflater.inflate(R.layout.view_item_video_ali,parent,false);
                return new AliVideoViewHolder(view);
            }
        }else {
            View view = inflater.inflate(R.layout.view_item_image,parent,false);
            return new ImageViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Program program = programs.get(position);
        // type 2 is an image
        if (program.getType() == 2){
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            Boolean imageIsKeepScaled = ConfigUtil.isImageKeepScaled(context);
            // Without a configured value, the program's full-screen flag decides: full screen
            // stretches with FIT_XY, otherwise FIT_CENTER keeps the aspect ratio.
            if (imageIsKeepScaled == null){
                imageIsKeepScaled = !program.getImageFullScreen();
            }
            if (imageIsKeepScaled){
                imageViewHolder.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            }else {
                imageViewHolder.setImageScaleType(ImageView.ScaleType.FIT_XY);
            }
            imageViewHolder.load(program);
            LogUtil.info(TAG,"show Image url={}",program.getUrl());
        }
        // Every bound item fades from 0.8 to full opacity over 100 ms.
        holder.itemView.setAlpha(0.8F);
        holder.itemView.animate().alpha(1).setDuration(100).start();
    }

    public void resetAdapter() {
        if (programs != null) {
            // This clears the same list object that was passed to setPrograms, so the caller's
            // list is emptied too.
            programs.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // The player released is the one in currentViewHolder, whichever holder is the one
        // detaching.
        if (currentViewHolder != null) {
            if (currentViewHolder instanceof TxVideoViewHolder) {
                TxVideoViewHolder videoViewHolder = (TxVideoViewHolder) currentViewHolder;
                videoViewHolder.release();
            } else if (currentViewHolder instanceof AliVideoViewHolder) {
                AliVideoViewHolder videoViewHolder = (AliVideoViewHolder) currentViewHolder;
                videoViewHolder.release();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // setPrograms must be called before the adapter is used; until then programs is null.
        return programs.get(position).getType();
    }

    @Override
    public int getItemCount() {
        // setPrograms must have been called before the RecyclerView asks for a count.
        return programs.size();
    }

    public void setPrograms(List<Program> programs){
        // The list is stored by reference, so later changes by the caller show up only after a
        // notify call.
        this.programs = programs;
        notifyDataSetChanged();
    }
}
