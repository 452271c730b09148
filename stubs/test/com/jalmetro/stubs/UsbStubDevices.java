/*
 * Test helper that builds fake USB devices and adds them to or removes them from Robolectric's
 * UsbManager; attachBoard clears ShadowTCMBoard state first.
 */
package com.jalmetro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

/**
 * Attaches the stand-in devices to Robolectric's UsbManager: the TCM board (played by
 * ShadowTCMBoard) and the infrared camera (played by the camera SDK stand-in in stubs/main).
 * Each has one interface with bulk IN 0x81 and bulk OUT 0x02, 64-byte packets.
 */
public class UsbStubDevices {
    public static final int BOARD_VENDOR_ID = 0x0403;
    public static final int CAMERA_VENDOR_ID = 0x833C;

    /** Attaches a fresh board. */
    public static UsbDevice attachBoard(boolean hasPermission) {
        ShadowTCMBoard.reset();
        UsbDevice device = build("/dev/bus/usb/001/002", BOARD_VENDOR_ID, 0x6001, "TCM-BOARD");
        usbManager().addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    /** Attaches the camera, with permission; its serial number is its name. */
    public static UsbDevice attachCamera(String serial) {
        UsbDevice device = build("/dev/bus/usb/001/003", CAMERA_VENDOR_ID, 0x0001, serial);
        usbManager().addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static void detach(UsbDevice device) {
        usbManager().removeUsbDevice(device);
    }

    private static org.robolectric.shadows.ShadowUsbManager usbManager() {
        return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    private static UsbDevice build(String name, int vendorId, int productId, final String serial) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 255, 255, 255);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        IUsbSerialReader reader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        };
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false).build(reader);
    }
}
