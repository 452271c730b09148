/*
 * Talks to the TCM board over an FTDI USB serial chip. The constructor installs a private FTDILink
 * as commDevice, with this device as the receiver of what the link reads. On open, FTDILink finds
 * the bulk endpoints of interface 0, resets the chip and sets 8N1 framing at 115200 baud through
 * vendor control transfers. It then starts a thread that strips the chip's status bytes from each
 * packet and passes the payload on. Writes are single bulk transfers, and closing stops and joins
 * that thread before the connection is released.
 */
package com.jalmetro.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * The TCM board behind an FTDI USB serial chip: its commDevice is the FTDI link, written on
 * Android's USB host API, and hands every byte it reads to this device's frame parser.
 */
public class EloTCM_FTDI_Device extends EloTCMDevice {

	public EloTCM_FTDI_Device() {
		// Passing this requires EloTCMDevice to implement IEloUsbHandleRecvData; every payload
		// read lands in its onHandleRecvData.
		commDevice = new FTDILink(this);
	}

	private static class FTDILink extends EloUsbDevice {
		final private static String TAG = FTDILink.class.getSimpleName();
		final private static int FTDI_VENDOR_ID = 0x0403;

		/// FTDI vendor requests, host to device
		final private static int FTDI_REQTYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
		final private static int SIO_RESET = 0;
		final private static int SIO_SET_BAUD_RATE = 3;
		final private static int SIO_SET_DATA = 4;
		final private static int SIO_RESET_SIO = 0;
		/** 8 data bits; parity (bits 8..10) none and one stop bit (bits 11..12) are 0. */
		final private static int SIO_DATA_8N1 = 8;
		final private static int BAUD_RATE = 115200;
		/** The chip divides a 3 MHz clock; 115200 takes divisor 26 with no fractional bits. */
		final private static int FTDI_BASE_CLOCK = 3000000;

		final private static int USB_TIMEOUT = 1000;
		final private static int READ_TIMEOUT = 100;
		/** Every packet the chip sends starts with two modem status bytes. */
		final private static int MODEM_STATUS_LENGTH = 2;
		final private static int READ_PACKETS = 16;

		private final IEloUsbHandleRecvData handler;
		private UsbDeviceConnection connection;
		private UsbInterface usbInterface;
		private UsbEndpoint inEndpoint;
		private UsbEndpoint outEndpoint;
		private Thread readThread;
		private volatile boolean reading = false;

		FTDILink(IEloUsbHandleRecvData handler) {
			this.handler = handler;
		}

		@Override
		public boolean isInstance(UsbDevice usbDevice) {
			// Any device with this vendor id matches, whatever its product id.
			return usbDevice != null && usbDevice.getVendorId() == FTDI_VENDOR_ID;
		}

		@Override
		public boolean openDevice() {
			// The USB device and manager must have been set through the base setters before
			// opening.
			if (usbDevice == null || usbManager == null || usbDevice.getInterfaceCount() == 0) {
				return false;
			}
			// Only the first interface is used.
			usbInterface = usbDevice.getInterface(0);
			inEndpoint = null;
			outEndpoint = null;
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(i);
				// Interrupt and control endpoints are skipped; if one direction has several bulk
				// endpoints, the last one found is kept.
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
					continue;
				}
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					inEndpoint = endpoint;
				} else {
					outEndpoint = endpoint;
				}
			}
			if (inEndpoint == null || outEndpoint == null) {
				Log.e(TAG, "No bulk endpoints");
				return false;
			}
			connection = usbManager.openDevice(usbDevice);
			if (connection == null) {
				Log.e(TAG, "openDevice failed");
				return false;
			}
			// Evaluation stops at the first failure: claim (forcing the kernel driver off), reset,
			// 8N1, then baud divisor 3000000/115200 = 26 by integer division. Any failure closes
			// the connection and the open fails.
			if (!connection.claimInterface(usbInterface, true)
					|| connection.controlTransfer(FTDI_REQTYPE_OUT, SIO_RESET, SIO_RESET_SIO, 0, null, 0, USB_TIMEOUT) < 0
					|| connection.controlTransfer(FTDI_REQTYPE_OUT, SIO_SET_DATA, SIO_DATA_8N1, 0, null, 0, USB_TIMEOUT) < 0
					|| connection.controlTransfer(FTDI_REQTYPE_OUT, SIO_SET_BAUD_RATE, FTDI_BASE_CLOCK / BAUD_RATE, 0, null, 0, USB_TIMEOUT) < 0) {
				Log.e(TAG, "FTDI setup failed");
				connection.close();
				connection = null;
				return false;
			}
			// Set before the thread starts so the loop runs its first pass.
			reading = true;
			readThread = new Thread(new Runnable() {
				@Override
				public void run() {
					readLoop();
				}
			}, TAG);
			readThread.start();
			// Set last, so writeData sends nothing until setup and the reader are in place.
			isOpened = true;
			return true;
		}

		private void readLoop() {
			int packetSize = inEndpoint.getMaxPacketSize();
			// With 64-byte packets the buffer holds 1024 bytes, 16 packets per transfer.
			byte[] buffer = new byte[packetSize * READ_PACKETS];
			while (reading) {
				// Returns a negative value on timeout or error, which makes the loop below do
				// nothing. The 100 ms timeout lets the loop recheck reading regularly.
				int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length, READ_TIMEOUT);
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				// Each packet starts with two status bytes. For 130 bytes read with 64-byte
				// packets, the chunks are 0..63, 64..127 and 128..129, giving 62 + 62 + 0 payload
				// bytes.
				for (int offset = 0; offset < length; offset += packetSize) {
					int end = Math.min(offset + packetSize, length);
					// A chunk holding only the status bytes adds nothing.
					if (end > offset + MODEM_STATUS_LENGTH) {
						data.write(buffer, offset + MODEM_STATUS_LENGTH, end - offset - MODEM_STATUS_LENGTH);
					}
				}
				// Checked again so that no data is delivered once closing has begun.
				if (reading && data.size() > 0) {
					handler.onHandleRecvData(data.toByteArray());
				}
			}
		}

		@Override
		public boolean closeDevice() {
			// Cleared first so writeData stops sending before the connection goes away.
			isOpened = false;
			reading = false;
			// Joining from the reading thread itself would never return, e.g. when close is called
			// from inside the receive handler.
			if (readThread != null && readThread != Thread.currentThread()) {
				try {
					readThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Left null so that a second close skips the join.
			readThread = null;
			if (connection != null) {
				connection.releaseInterface(usbInterface);
				connection.close();
				connection = null;
			}
			return true;
		}

		@Override
		public int writeData(EloUsbDevice from, byte[] data) {
			if (!isOpened) {
				return 0;
			}
			// Returns the number of bytes sent, a negative value on failure, or 0 when not open;
			// from is not used here.
			return connection.bulkTransfer(outEndpoint, data, data.length, USB_TIMEOUT);
		}
	}
}
