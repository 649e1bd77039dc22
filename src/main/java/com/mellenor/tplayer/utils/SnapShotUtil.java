/*
 * Writes bitmaps to JPEG files and names snapshot files in the app cache directory.
 */
package com.mellenor.tplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class SnapShotUtil {
    public static void saveBitmapAsJpg(Bitmap bp, String file) {
        LogUtil.info("FileUtil","file={}",file);
        // try-with-resources closes the stream; any failure, such as a missing parent directory,
        // is only printed.
        try(FileOutputStream fos = new FileOutputStream(new File(file))){
            bp.compress(Bitmap.CompressFormat.JPEG,100,fos);
            fos.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getSnapFileName(Context context, String videoFile){
        // The same video path always maps to the same cache file; a null or empty path makes md5
        // return null, which gives "null.jpg".
        return context.getCacheDir() + File.separator + Md5Util.md5(videoFile) + ".jpg";
    }
}
