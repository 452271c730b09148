package cn.com.magnity.coresdk.types;

/**
 * Stand-in for the camera SDK's type of the same name (the SDK is not served), filled by
 * MagDevice.getCameraInfo.
 */
public class CameraInfo {
    /** The camera's serial number. */
    public String name;
    public int bmpHeight;
}
