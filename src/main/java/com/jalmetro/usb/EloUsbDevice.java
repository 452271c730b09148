/*
 * Holds what every TCM device shares: the context, USB device and manager handed in through
 * setters, an optional parent through which writes travel, and the open and online flags.
 * Subclasses implement openDevice and, where they take replies, override canHandleCommand and
 * handleCommand; the defaults claim no frame and do nothing with one.
 */
package com.jalmetro.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * Base of every TCM device: the USB handles it is given, its open and online state, and the
 * frame routing that EloTCMDevice drives through canHandleCommand and handleCommand.
 */
public abstract class EloUsbDevice {

	/**
	 * Receives the bytes read from the USB link, in the order they arrive.
	 */
	public interface IEloUsbHandleRecvData {
		void onHandleRecvData(byte[] data);
	}

	protected Context context;
	protected UsbDevice usbDevice;
	protected UsbManager usbManager;
	protected EloUsbDevice parentDevice;
	protected boolean isOpened = false;
	/**
	 * Private: changes only through onDeviceOnline and onDeviceOffline.
	 */
	private boolean isOnline = false;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setUsbDevice(UsbDevice usbDevice) {
		this.usbDevice = usbDevice;
	}

	public void setUsbManager(UsbManager usbManager) {
		this.usbManager = usbManager;
	}

	public void setParentDevice(EloUsbDevice parentDevice) {
		this.parentDevice = parentDevice;
	}

	/**
	 * The base recognises no USB device; FTDILink overrides this to match by vendor id.
	 */
	public boolean isInstance(UsbDevice usbDevice) {
		return false;
	}

	public boolean isOpened() {
		return isOpened;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void onDeviceOnline() {
		isOnline = true;
	}

	public void onDeviceOffline() {
		isOnline = false;
	}

	public abstract boolean openDevice();

	/**
	 * Only clears the flag; devices that hold a connection override this to release it.
	 */
	public boolean closeDevice() {
		isOpened = false;
		return true;
	}

	/**
	 * The devices this one brings; a plain device brings only itself.
	 */
	public ArrayList<EloUsbDevice> getDevices() {
		// A new list is built on every call.
		ArrayList<EloUsbDevice> devices = new ArrayList<EloUsbDevice>();
		devices.add(this);
		return devices;
	}

	/**
	 * A device with a parent writes through it; without one nothing is sent and 0 is returned.
	 */
	public int writeData(EloUsbDevice from, byte[] data) {
		if (parentDevice != null) {
			// Writes climb the parent chain until a device that overrides writeData, such as
			// FTDILink, sends them; from passes through unchanged.
			return parentDevice.writeData(from, data);
		}
		return 0;
	}

	public boolean canHandleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
		return false;
	}

	public void handleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
	}
}
