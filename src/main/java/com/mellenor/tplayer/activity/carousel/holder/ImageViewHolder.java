/*
 * Shows one program's image, loaded by Glide from the CDN path of the program's URL at screen
 * size. It remembers the bound program so the caller can read it back with getProgram.
 */
package com.mellenor.tplayer.activity.carousel.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.components.model.Program;
import com.mellenor.tplayer.utils.GlideUtil;

public class ImageViewHolder extends RecyclerView.ViewHolder {

    private final ImageView imageView;
    private Program program;

    public ImageViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.itemImage);
    }

    public Program getProgram() {
        return program;
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public void load(Program program) {
        // Stored before the load starts, so getProgram reflects the latest bind even while the
        // image is still loading.
        this.program = program;
        // 与预加载相同的地址和参数，直接使用已缓存的图片
        Glide.with(imageView)
                .load("http://cdn.example/" + program.getUrl())
                .apply(GlideUtil.createRequestOptions(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT))
                .into(imageView);
    }
}
