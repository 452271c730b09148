package cn.com.magnity.coresdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import cn.com.magnity.coresdk.types.CameraInfo;
import cn.com.magnity.coresdk.types.CorrectionPara;
import cn.com.magnity.coresdk.types.EnumInfo;
import cn.com.magnity.coresdk.types.StatisticInfo;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the Magnity infrared camera SDK, which no registry serves. It is compiled with the
 * library but not packed into its jar. The camera is a USB device of the given vendor id; what it
 * sees is the scene a caller puts before it with {@link #setScene}: 160x120 temperatures in
 * thousandths of a degree Celsius, rows counted bottom-up as the device counts them, and the
 * camera's inner temperature. Every reading below is computed from that scene.
 */
public class MagDevice {
    private static final String TAG = "MagDevice";
    private static final int WIDTH = 160;
    private static final int HEIGHT = 120;
    private static final int FRAME_INTERVAL_MS = 100;
    private static final double KELVIN = 273.15;

    public interface ILinkCallback {
        void linkResult(int result);
    }

    public interface INewFrameCallback {
        void newFrame(int cameraState, int streamType);
    }

    /** Guards the scene; lock() and unlock() hold it for a caller. */
    private static final ReentrantLock frameLock = new ReentrantLock();
    private static final int[] frame = new int[WIDTH * HEIGHT];
    private static int innerTemperature = 0;

    private UsbDevice linkedDevice = null;
    private final CorrectionPara fixPara = new CorrectionPara();
    private int colorPalette = 0;
    private int imageTransform = 0;
    private int imageTransformMode = 0;
    private volatile boolean processing = false;
    private Thread frameThread = null;

    /**
     * Puts a scene before the camera: frame[y * 160 + x], y counted from the bottom row.
     */
    public static void setScene(int[] temperatures, int innerTemp) {
        frameLock.lock();
        try {
            System.arraycopy(temperatures, 0, frame, 0, frame.length);
            innerTemperature = innerTemp;
        } finally {
            frameLock.unlock();
        }
    }

    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    /**
     * Adds up to max attached USB devices of that vendor id to list.
     */
    public static void getDevices(Context context, int vendorId, int max, ArrayList<EnumInfo> list) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (list.size() >= max) {
                return;
            }
            if (device.getVendorId() == vendorId) {
                EnumInfo info = new EnumInfo();
                info.id = device.getDeviceName().hashCode();
                list.add(info);
            }
        }
    }

    /**
     * @return 1 when the camera with that id is attached and permitted, -1 otherwise.
     */
    public int linkCamera(Context context, int id, ILinkCallback callback) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceName().hashCode() == id && usbManager.hasPermission(device)) {
                linkedDevice = device;
                return 1;
            }
        }
        return -1;
    }

    public boolean isLinked() {
        return linkedDevice != null;
    }

    public void dislinkCamera() {
        stopProcessImage();
        linkedDevice = null;
    }

    /**
     * Calls newFrame about ten times a second until stopProcessImage.
     */
    public boolean startProcessImage(final INewFrameCallback callback, int cameraState, int streamType) {
        if (!isLinked()) {
            return false;
        }
        if (processing) {
            return true;
        }
        processing = true;
        frameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (processing) {
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (processing) {
                        callback.newFrame(0, 0);
                    }
                }
            }
        }, TAG);
        frameThread.start();
        return true;
    }

    public void stopProcessImage() {
        processing = false;
        if (frameThread != null) {
            frameThread.interrupt();
            try {
                frameThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            frameThread = null;
        }
    }

    public boolean isProcessingImage() {
        return processing;
    }

    public void lock() {
        frameLock.lock();
    }

    public void unlock() {
        frameLock.unlock();
    }

    public void getTemperatureData(int[] data, boolean enableExtCorrect, boolean enableFixTemperature) {
        frameLock.lock();
        try {
            System.arraycopy(frame, 0, data, 0, Math.min(data.length, frame.length));
        } finally {
            frameLock.unlock();
        }
    }

    public int getCurrentCameraInnerTemperature() {
        return innerTemperature;
    }

    public void getCameraInfo(CameraInfo info) {
        info.name = linkedDevice != null ? linkedDevice.getSerialNumber() : null;
        info.bmpHeight = HEIGHT;
    }

    public void getFixPara(CorrectionPara para) {
        para.fDistance = fixPara.fDistance;
        para.fEmissivity = fixPara.fEmissivity;
        para.fExtrapara2 = fixPara.fExtrapara2;
    }

    public void setFixPara(CorrectionPara para) {
        fixPara.fDistance = para.fDistance;
        fixPara.fEmissivity = para.fEmissivity;
        fixPara.fExtrapara2 = para.fExtrapara2;
    }

    public void setColorPalette(int palette) {
        colorPalette = palette;
    }

    public void setImageTransform(int transform, int mode) {
        imageTransform = transform;
        imageTransformMode = mode;
    }

    /**
     * The frame as a 160x120 image, top row first, grey from the coolest pixel (black) to the
     * hottest (white).
     */
    public Bitmap getOutputImage() {
        int[] colors = new int[WIDTH * HEIGHT];
        frameLock.lock();
        try {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int t : frame) {
                min = Math.min(min, t);
                max = Math.max(max, t);
            }
            int range = Math.max(max - min, 1);
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    int grey = (int) ((frame[y * WIDTH + x] - min) * 255L / range);
                    colors[(HEIGHT - 1 - y) * WIDTH + x] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
                }
            }
        } finally {
            frameLock.unlock();
        }
        return Bitmap.createBitmap(colors, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }

    public void getFrameStatisticInfo(StatisticInfo info) {
    }

    /**
     * Over the inclusive rect, clipped to the frame: info[0] min, info[1] max, info[2] mean,
     * info[3] and info[4] the positions (y * 160 + x) of the min and the max.
     *
     * @return false when no pixel of the rect lies in the frame.
     */
    public boolean getRectTemperatureInfo(int x0, int y0, int x1, int y1, int[] info) {
        int left = Math.max(Math.min(x0, x1), 0);
        int right = Math.min(Math.max(x0, x1), WIDTH - 1);
        int bottom = Math.max(Math.min(y0, y1), 0);
        int top = Math.min(Math.max(y0, y1), HEIGHT - 1);
        if (left > right || bottom > top) {
            return false;
        }
        frameLock.lock();
        try {
            int minPos = bottom * WIDTH + left;
            int maxPos = minPos;
            long sum = 0;
            for (int y = bottom; y <= top; y++) {
                for (int x = left; x <= right; x++) {
                    int pos = y * WIDTH + x;
                    sum += frame[pos];
                    if (frame[pos] < frame[minPos]) minPos = pos;
                    if (frame[pos] > frame[maxPos]) maxPos = pos;
                }
            }
            info[0] = frame[minPos];
            info[1] = frame[maxPos];
            info[2] = (int) (sum / ((right - left + 1) * (top - bottom + 1)));
            info[3] = minPos;
            info[4] = maxPos;
            return true;
        } finally {
            frameLock.unlock();
        }
    }

    /**
     * The mean of the size x size square around (x, y), clipped at the edges of the frame.
     */
    public int getTemperatureProbe(int x, int y, int size) {
        int half = size / 2;
        int[] info = new int[5];
        if (!getRectTemperatureInfo(x - half, y - half, x - half + size - 1, y - half + size - 1, info)) {
            return 0;
        }
        return info[2];
    }

    public int fixTemperature(int temperature, float emissivity, int pos) {
        return correctEmissivity(temperature, emissivity);
    }

    public int fixTemperature(int temperature, float emissivity, int x, int y) {
        return correctEmissivity(temperature, emissivity);
    }

    /**
     * The rect's mean, corrected with the emissivity last set through setFixPara.
     */
    public int estimateUnderArmTempFromForeheadRect(int x0, int y0, int x1, int y1) {
        int[] info = new int[5];
        if (!getRectTemperatureInfo(x0, y0, x1, y1, info)) {
            return 0;
        }
        return correctEmissivity(info[2], fixPara.fEmissivity);
    }

    public void triggrtFFC() {
        Log.i(TAG, "FFC triggered");
    }

    /**
     * The object's temperature from the measured one, with the camera's inner temperature as the
     * reflected one: T = ((Tm^4 - (1 - e) * Ta^4) / e)^(1/4), in kelvin.
     */
    private static int correctEmissivity(int measured, float emissivity) {
        double tm = measured * 0.001 + KELVIN;
        double ta = innerTemperature * 0.001 + KELVIN;
        double t4 = (Math.pow(tm, 4) - (1 - emissivity) * Math.pow(ta, 4)) / emissivity;
        return (int) Math.round((Math.pow(t4, 0.25) - KELVIN) * 1000);
    }
}
