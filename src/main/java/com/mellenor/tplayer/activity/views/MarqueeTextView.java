/*
 * While selected, draws the text itself, shifted left by a growing offset, and requests another
 * frame after each draw to keep it scrolling. When unselected, it draws normally.
 */
package com.mellenor.tplayer.activity.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 选中时文字按 marqueeSpeed（像素/帧）向左滚动，滚出后从右侧重新进入
 */
public class MarqueeTextView extends AppCompatTextView {
    private int marqueeSpeed = 1;
    /**
     * Pixels the text has moved left so far; it grows by marqueeSpeed on each drawn frame.
     */
    private float offset = 0;

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMarqueeSpeed(int speed) {
        this.marqueeSpeed = speed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isSelected()) {
            super.onDraw(canvas);
            return;
        }
        String text = getText().toString();
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        float textWidth = paint.measureText(text);
        canvas.drawText(text, getPaddingLeft() - offset, getBaseline(), paint);
        offset += marqueeSpeed;
        // Example: with 10 px left padding, a 300 px wide view and 200 px of text, once offset
        // passes 200 it becomes 10 − 300 = −290, so the next frame draws the text at x = 300, the
        // right edge.
        if (offset > textWidth) {
            // 完全滚出左侧后从右侧重新进入
            offset = getPaddingLeft() - getWidth();
        }
        // Schedules the next frame; once the view is unselected onDraw returns early and the loop
        // stops.
        postInvalidateOnAnimation();
    }
}
