package cn.com.magnity.coresdk.types;

/**
 * Stand-in for the camera SDK's type of the same name (the SDK is not served): one camera found
 * by MagDevice.getDevices.
 */
public class EnumInfo {
    /** Names the camera's USB device (the hash of its device name), as linkCamera takes it. */
    public int id;
}
