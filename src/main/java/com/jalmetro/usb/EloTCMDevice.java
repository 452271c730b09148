/*
 * Shares one USB link, commDevice, among a group of sub-devices: lifecycle calls are forwarded to
 * the link, and once it opens, each sub-device built by getDevices is opened and brought online.
 * Sub-devices send through writeData, which records the sender against the frame number before
 * passing the bytes to the link. Received bytes arrive through onHandleRecvData and are appended
 * to a ring buffer, and processData cuts out frames whose header and payload checksums match. Each
 * frame goes to the first device whose canHandleCommand accepts it, or else to the device recorded
 * for its frame number. getDevices must run before openDevice, closeDevice or any received frame,
 * since those iterate its list.
 */
package com.jalmetro.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.jalmetro.ftdi.FTDICommand;
import com.jalmetro.ftdi.FTDIUtil;
import com.jalmetro.helper.EloHelper;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class EloTCMDevice extends EloUsbDevice implements EloUsbDevice.IEloUsbHandleRecvData{
	final private static String TAG = EloTCMDevice.class.getSimpleName();
	final private static boolean LOG_FTDI_SEND_RECV = true;
	/**
	 * Link that does the actual USB work; lifecycle queries and every outgoing write end up here.
	 */
	protected EloUsbDevice commDevice;

	/**
	 * Sub-device types created by reflection in getDevices; each needs a public no-argument
	 * constructor, and one that fails to construct is left out after its stack trace is printed.
	 */
	private Class[] supportedDevices = { EloTCMUpdaterDevice.class,EloLightDevice.class,EloMotorDevice.class,EloProximityDevice.class,
			EloPowerManagerDevice.class,EloTCMAudioDevice.class,EloScheduleTaskDevice.class };
	/**
	 * This device sits first in the list, so it is also asked first when handleValidData routes a
	 * frame.
	 */
	private ArrayList<EloUsbDevice> afterTCMUsbDevices;

	
	@Override
	public boolean isInstance(UsbDevice usbDevice) {
		return commDevice.isInstance(usbDevice);
	}
	
	@Override
	public void setUsbDevice(UsbDevice usbDevice) {
		this.usbDevice = usbDevice;
		commDevice.setUsbDevice(usbDevice);
	}
	@Override
	public void setUsbManager(UsbManager usbManager) {
		this.usbManager = usbManager;
		commDevice.setUsbManager(usbManager);
	}
	@Override
	public void setContext(Context context) {
		this.context = context;
		commDevice.setContext(context);
	}

	@Override
	public boolean isOpened() {
		return commDevice.isOpened();
	}
	
	@Override
	public void onDeviceOnline() {
		commDevice.onDeviceOnline();
	}
	@Override
	public void onDeviceOffline() {
		commDevice.onDeviceOffline();
	}
	
	@Override
	public boolean isOnline() {
		return commDevice.isOnline();
	}

	/**
	 * Built once; later calls return the same list, so open, close and routing always see the
	 * sub-devices made on the first call.
	 */
	@Override public ArrayList<EloUsbDevice> getDevices() {
		if(afterTCMUsbDevices == null){
			afterTCMUsbDevices = new ArrayList<EloUsbDevice>();
			afterTCMUsbDevices.add(this);
			for (Class clazz : supportedDevices) {
				EloUsbDevice obj = null;
				try {
					obj = (EloUsbDevice) clazz.newInstance();
					obj.setParentDevice(this);
					afterTCMUsbDevices.add(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return afterTCMUsbDevices;
	}

	@Override
	public boolean openDevice() {
		// Sub-devices are opened only after the link opens, and each is marked online only if its
		// own openDevice returns true; this device is skipped so the call does not recurse into
		// itself.
		boolean ret = commDevice.openDevice();
		if(ret){
			Log.d(TAG,"TCM Opened");
			for (EloUsbDevice eloUsbDevice : afterTCMUsbDevices) {
				if(eloUsbDevice != this){
					if(eloUsbDevice.openDevice()){
						eloUsbDevice.onDeviceOnline();
					}
				}
			}
		}else{
			Log.e(TAG, "Open TCM board failed");
		}
		isOpened = ret;
		return ret;
	}
	
	@Override
	public boolean closeDevice() {
		// Every sub-device is closed, loses its UsbDevice and goes offline whatever the link's
		// close did, and true is returned regardless.
		commDevice.closeDevice();
		for (EloUsbDevice eloUsbDevice : afterTCMUsbDevices) {
			if(eloUsbDevice != this){
				eloUsbDevice.closeDevice();
				eloUsbDevice.setUsbDevice(null);
				eloUsbDevice.onDeviceOffline();
			}
		}
		isOpened = false;
		return true;
	}

	/**
	 * Compares the protocol prefix byte by byte, then checks the header's last byte against
	 * FTDICommand.checksum of the bytes before it; the header must be at least as long as the
	 * prefix.
	 */
	private boolean checkHeader(byte[] header) {
		for (int curIndex = 0; curIndex < FTDICommand.FTDI_HEADER_PROTOCOL.length; curIndex++) {
			if (header[curIndex] != FTDICommand.FTDI_HEADER_PROTOCOL[curIndex]) {
				return false;
			}
		}
		if (header[header.length - 1] != FTDICommand.checksum(header, 0, header.length - 1)) {
			return false;
		}
		return true;
	}

	/**
	 * Ring buffer state: readIndex is the oldest unconsumed byte and writeIndex the next slot to
	 * fill; equal indices mean empty, so at most RING_BUFFER_SIZE - 1 bytes count as pending.
	 */
	protected static int RING_BUFFER_SIZE = 2048;
	protected  byte[] ringBuffer = new byte[RING_BUFFER_SIZE];
	protected  int readIndex = 0;
	protected  int writeIndex = 0;

	@Override public void onHandleRecvData(byte[] newData) {
		if(LOG_FTDI_SEND_RECV){
			Log.v(TAG, "FTDI Recv（"+newData.length+"):"+EloHelper.toHexString(newData));
		}
		// The pending count is taken before copying so the overflow test can add old and new byte
		// counts against the capacity.
		int proCnt = getUnProcessedDataLength();
		int newLength = newData.length ;
        for (int i = 0; i < newLength; i++) {
            ringBuffer[writeIndex] = newData[i];
            writeIndex = (writeIndex + 1) % RING_BUFFER_SIZE;
        }

        // on overflow keep only the newest bytes
        if (proCnt + newLength >= RING_BUFFER_SIZE) {
			Log.e(TAG, "Buffer Overflow");
            // Example: with 2000 bytes pending and 100 arriving, 2100 >= 2048, so readIndex jumps
            // to one past writeIndex and 2047 bytes count as pending.
            readIndex = (writeIndex + 1) % RING_BUFFER_SIZE;
        }
		processData();
	}	
	
	/**
	 * Reads without consuming, wrapping at the buffer end; the caller must make sure at least
	 * length bytes are pending.
	 */
	public byte[] getFirstNData(int length){
        byte[] data = new byte[length];
        int index = readIndex;
        for (int i = 0; i < length; i++) {
            data[i] = ringBuffer[index];
            index = (index + 1) % RING_BUFFER_SIZE;
        }
        return data;
    }
	
	public int getUnProcessedDataLength() {
        // Adding RING_BUFFER_SIZE keeps the result non-negative after a wrap: writeIndex 5 and
        // readIndex 2040 give (5 - 2040 + 2048) % 2048 = 13.
        return (writeIndex - readIndex + RING_BUFFER_SIZE) % RING_BUFFER_SIZE;
    }
	
	/**
	 * Consumes as many complete frames as are buffered. A bad header or payload checksum drops a
	 * single byte and rescans, so a frame can start at any offset; a frame whose payload has not
	 * fully arrived ends the call and waits for the next receive.
	 */
	public void processData() {
        while (true) {
            int iProcessLength = getUnProcessedDataLength();
            if (iProcessLength < FTDICommand.FTDI_COMMAND_MIN_LENGTH) {
                return;
            }
            final byte[] header = getFirstNData(FTDICommand.FTDI_HEADER_LENGTH);
            if (!checkHeader(header)) {
            	readIndex = (readIndex + 1) % RING_BUFFER_SIZE;
                continue;
            }
            // Payload length is big-endian in two header bytes, so 0x00 0x05 gives 5, and it
            // includes the payload's trailing checksum byte.
            int dataLength = ((header[FTDICommand.FTDI_DATALENGTH_INDEX]&0xff) << 8)
					    		| (header[FTDICommand.FTDI_DATALENGTH_INDEX + 1] & 0xff);
            if (iProcessLength < dataLength + FTDICommand.FTDI_HEADER_LENGTH) {
                break;
            }
            // CHECKSUM
            int dataIdx = (readIndex + FTDICommand.FTDI_HEADER_LENGTH) % RING_BUFFER_SIZE;
            byte checksumCal = 0;
            // Byte-wide sum of the first dataLength - 1 payload bytes, wrapping at 8 bits, which
            // must equal the last payload byte.
            for (int i = 0; i < dataLength - 1; i++) {
            	checksumCal += ringBuffer[dataIdx];
            	dataIdx = (dataIdx + 1) % RING_BUFFER_SIZE;
            }
            byte checksum = ringBuffer[dataIdx];
            if (checksumCal != checksum) {
            	readIndex = (readIndex + 1) % RING_BUFFER_SIZE;
                continue;
            }
           
            // Handle Command
            dataIdx = readIndex;
            // Header and payload are copied out together and readIndex moves past them, consuming
            // the frame before it is dispatched.
            byte[] message = new byte[dataLength + FTDICommand.FTDI_HEADER_LENGTH];
            for (int i = 0; i < dataLength + FTDICommand.FTDI_HEADER_LENGTH; i++) {
            	message[i] = ringBuffer[dataIdx];
            	dataIdx = (dataIdx + 1) % RING_BUFFER_SIZE;
            }
            readIndex = dataIdx; 
            handleValidData(message);
        }
	}

	private void handleValidData(byte[] message) {
		if (message == null) {
			return;
		}
		if (message.length < FTDICommand.FTDI_COMMAND_MIN_LENGTH) {
			return;
		}
		if (LOG_FTDI_SEND_RECV) {
			Log.v(TAG, "handleValidData:" + EloHelper.toHexString(message));
		}
		
        // Frame number is big-endian like the length and is the same field writeData uses to
        // record who sent a request.
        byte mainCmd = message[FTDICommand.FTDI_MAINCMD_INDEX];
        byte subCmd = message[FTDICommand.FTDI_SUBCMD_INDEX];
        int frame = ( (message[FTDICommand.FTDI_FRAME_INDEX] & 0xff) << 8 )
        		| ( message[FTDICommand.FTDI_FRAME_INDEX + 1] & 0xff);
		// A device that claims the main and sub command pair takes the frame; only frames no
		// device claims fall back to the sender recorded in mapCommands.
		for (EloUsbDevice device : afterTCMUsbDevices) {
			if(device.canHandleCommand(message,mainCmd,subCmd,frame)){
				device.handleCommand(message,mainCmd,subCmd,frame);
				return;
			}
		}
		EloUsbDevice device = mapCommands.get(frame);
		if(device != null){
			device.handleCommand(message,mainCmd,subCmd,frame);
		}else{
			Log.e(TAG, "FTDI Unknown:("+mainCmd+":"+subCmd+")"+EloHelper.toHexString(message));
		}
	}

	/**
	 * Frame number to the device that last sent a frame with that number; entries are overwritten
	 * and never removed.
	 */
	private ConcurrentHashMap<Integer,EloUsbDevice> mapCommands = new ConcurrentHashMap<>();

    private final static byte MAINCMD_SCANNER = 0x02;
    private final static byte SUBCMD_SCANNER_START = 0x40;
	/**
	 * Scanner-start command with no payload, recorded as sent by this device.
	 */
	public void sendBeep() {
		byte[] cmd = FTDICommand.generateCommand(context, MAINCMD_SCANNER, SUBCMD_SCANNER_START, null);
		writeData(this, cmd);
	}

    @Override public int writeData(EloUsbDevice from,byte[] data) {
		if(!commDevice.isOpened()){
			Log.e(TAG,"writeData: device not open");
			return 0;
		}
        int frame = 0;
        // remember the sender of this frame so the reply can be routed back
        if(data.length >= 8){
            frame = ((data[FTDICommand.FTDI_FRAME_INDEX] & 0xff) << 8)
                    | (data[FTDICommand.FTDI_FRAME_INDEX + 1] & 0xff);
            mapCommands.put(frame,from);
        }
		Log.i(TAG,"FTDI Send:"+frame+" DATA:"+EloHelper.toHexString(data));
		return commDevice.writeData(commDevice,data);
	}
	
	/**
	 * Scanner-start reply: the frame number goes to FTDIUtil.storeNextIndex and the success byte
	 * is only logged.
	 */
	@Override public void handleCommand(byte[] data, byte mainCmd, byte subCmd,int frame) {
		if(mainCmd == MAINCMD_SCANNER){
			if (subCmd == SUBCMD_SCANNER_START) {
				FTDIUtil.storeNextIndex(context,frame);
				boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 0X01;
				Log.d(TAG, "TCMBoard.Scanner notify:"+isSuccess);
			}
		}
	}
}
