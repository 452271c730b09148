package com.jalmetro.thermallib;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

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
        if (bmp == null)
            return false;
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
