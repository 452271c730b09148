package com.jalmetro.thermallib;

import android.graphics.Bitmap;

/**
 * The utilities class for {@link android.graphics.Bitmap} operation.
 */
public class ImageSaver {
    /**
     * save image to path.
     * @param bmp   The bitmap data.
     * @param path  The path of file to save.
     * @return  if successful, otherwise return {@code false}
     */
    public static boolean saveImage(Bitmap bmp, String path){
        return false;
    }
}
