/*
 * Lays out items horizontally, not reversed, and refuses scrolling on both axes so drags and
 * flings cannot move the list.
 */
package com.mellenor.tplayer.activity.carousel.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * 横向排列、用户不能滑动的 LinearLayoutManager，只由代码 scrollToPosition 切换
 */
public class SimpleLinearLayoutManager extends LinearLayoutManager {

    public SimpleLinearLayoutManager(Context context) {
        super(context, LinearLayoutManager.HORIZONTAL, false);
    }

    /**
     * Returning false for both axes stops RecyclerView from handling touch scrolling in either
     * direction.
     */
    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
