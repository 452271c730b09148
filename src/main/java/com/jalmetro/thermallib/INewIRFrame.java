package com.jalmetro.thermallib;

import android.graphics.Bitmap;

/**
 * The interface of how to get the Infrared image data.
 */
public interface INewIRFrame {
    /**
     * The callback for the Infrared image {@link Bitmap}.<p/>
     * In this callback, please <b>don't hold the Bitmap in other place</b>,
     * when you finished, please <b>release it immediately</b>.
     * @param image Bitmap of infrared image data.
     */
    void onIRFrame(Bitmap image);
}
