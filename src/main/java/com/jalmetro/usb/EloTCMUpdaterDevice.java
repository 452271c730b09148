/*
 * Drives a firmware update for the board reached through parentDevice, plus a version query.
 * setFirmwareData copies an image and reports whether its embedded version differs from the one
 * last read from the board; startUpdate then sends begin, and each successful reply in
 * handleCommand triggers the next step. sendPack walks the image by mPackIndex until isHaveData
 * finds no more data, then completeFirmUpdate is sent. Replies arrive in two command families, SPI
 * and FLASH, which lead to the same steps. A single retry budget, mRetry, is shared by all steps
 * and restored by each successful reply, and results go to the listener.
 */
package com.jalmetro.usb;

import android.os.Handler;
import android.util.Log;

import com.jalmetro.ftdi.FTDICommand;
import com.jalmetro.ftdi.FTDIUtil;
import com.jalmetro.helper.EloHelper;
import com.jalmetro.tcm.IEloTCMUpdaterServiceInterface;

/**
 * Runs the firmware update as a reply-driven sequence: begin, then packs of PACK_SIZE bytes, then
 * complete. Each request arms a timeout that counts as a failure unless a reply cancels it; a
 * failure reply counts as that one failure.
 */
public class EloTCMUpdaterDevice extends EloUsbDevice {
	final private static String TAG = EloTCMUpdaterDevice.class.getSimpleName();
	/**
	 * Bytes per transmit pack; the last pack may be shorter.
	 */
	private static int PACK_SIZE = 128;
	private int mPackIndex = 0;
	private static int MAX_RETRY = 3;
	/**
	 * With MAX_RETRY 3 a step is re-sent after each of three failures, and the fourth failure in a
	 * row reports onUpdateComplete(false).
	 */
	private int mRetry = MAX_RETRY;
	// main command / sub command pairs handled by this device
	private static final byte[][] COMMANDS = {
			{ TCMUpdateCommand.MAINCMD_SPI, TCMUpdateCommand.SUBCMD_GET_VERSION },
			{ TCMUpdateCommand.MAINCMD_SPI, TCMUpdateCommand.SUBCMD_BEGIN_UPDATE },
			{ TCMUpdateCommand.MAINCMD_SPI, TCMUpdateCommand.SUBCMD_STOP_UPDATE },
			{ TCMUpdateCommand.MAINCMD_SPI, TCMUpdateCommand.SUBCMD_TRANSMIT },
			{ TCMUpdateCommand.CMD_FLASH, TCMUpdateCommand.SUB_CMD_FLASH_PACK_DONE },
			{ TCMUpdateCommand.CMD_FLASH, TCMUpdateCommand.SUB_CMD_FLASH_WRITE_DONE },
			{ TCMUpdateCommand.CMD_FLASH, TCMUpdateCommand.SUB_CMD_FLASH_ERASE_DONE },
	};
	
	/**
	 * All traffic goes through parentDevice, so there is nothing of its own to open and this
	 * always succeeds, letting EloTCMDevice bring it online.
	 */
	@Override public boolean openDevice() {
		return true;
	}
	
	@Override
	public void onDeviceOnline() {
		super.onDeviceOnline();
		// Going online starts a version query that blocks for up to 500 ms in getTCMVersion.
		getTCMVersion();
	}
	
	@Override
	public void onDeviceOffline() {
		super.onDeviceOffline();
		// Cancels every pending timeout so no retry fires while offline.
		mBeginUpdateHandler.removeCallbacksAndMessages(null);
		mCompleteUpdateHandler.removeCallbacksAndMessages(null);
		mTransmitHandler.removeCallbacksAndMessages(null);
	}
	public  void resetRetry(){
		mRetry = MAX_RETRY;
	}
	private Handler mBeginUpdateHandler;
	/**
	 * The pending begin timeout is cancelled first so a failure reply and its timeout are not both
	 * counted; then begin is re-sent, or failure is reported once mRetry drops below zero.
	 */
	private void onBeginFirmUpdateFailure(){
		mBeginUpdateHandler.removeCallbacksAndMessages(null);
		mRetry --;
		if(mRetry < 0){
			if (listener != null) {
				try {
					listener.onUpdateComplete(false,"onBeginFirmUpdateFailure");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			beginFirmUpdate();
		}
	}
	public void beginFirmUpdate() {
		byte[] cmd = TCMUpdateCommand.beginUpdate(context);
		// A begin request with no successful reply within 3000 ms counts as one failure. Each
		// timeout is armed before its request is written, so a reply that comes at once finds it.
		mBeginUpdateHandler.postDelayed(new Runnable() {
		 	 
			@Override
			public void run() {
				onBeginFirmUpdateFailure();
			}
		}, 3000);
		writeData(cmd);
	}
	private Handler mCompleteUpdateHandler;
	
	private void onCompleteFirmUpdateFailure(){
		mCompleteUpdateHandler.removeCallbacksAndMessages(null);
		mRetry--;
		if(mRetry < 0){
			if (listener != null) {
				try {
					listener.onUpdateComplete(false,"onCompleteFirmUpdateFailure");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			completeFirmUpdate();
		}
	}
	
	public void completeFirmUpdate() {
		byte[] cmd = TCMUpdateCommand.completeUpdate(context);
		// Armed before the write, as for begin.
		mCompleteUpdateHandler.postDelayed(new Runnable() {
		 	 
			@Override
			public void run() {
				onCompleteFirmUpdateFailure();
			}
		}, 20000000);
		writeData(cmd);
	}
	
	private int getTotalPack() {
		// Ceiling division: a 300-byte image gives (300 + 127) / 128 = 3 packs.
		return (firmData.length + PACK_SIZE - 1) / PACK_SIZE;
	}

	private boolean isHaveData(int index) {
		// True while the pack would start inside the image: with 300 bytes, index 2 starts at 256
		// and is true, and index 3 starts at 384 and is false.
		int packLength = firmData.length - PACK_SIZE * index;
		if (packLength > 0) {
			return true;
		} else {
			return false;
		}
	}
	private Handler handler = new Handler();
	private void sendPack(int index) {
		// mPackIndex is set before the length check, so a retry after a failure re-sends this same
		// pack.
		mPackIndex = index;
		int packLength = firmData.length - PACK_SIZE * mPackIndex;
		if (packLength <= 0) {
			Log.d(TAG, "send done()");
			return;
		}
		if (packLength > PACK_SIZE) {
			packLength = PACK_SIZE;
		}
		Log.d(TAG, "sendPack()"+mPackIndex+"size:"+packLength);
		byte[] dataSend = new byte[packLength];
		for (int idx = 0; idx < dataSend.length; idx++) {
			dataSend[idx] = (byte) 0xff;
		}
		System.arraycopy(firmData, PACK_SIZE * mPackIndex, dataSend, 0, packLength);
		transmitData(dataSend,index);
	}
	private Handler mTransmitHandler;
	/**
	 * Re-sends the pack at mPackIndex, which sendPack set, unless the retry budget is used up.
	 */
	void onTransmitDataFailure(){
		mTransmitHandler.removeCallbacksAndMessages(null);
		mRetry--;
		if(mRetry < 0){
			if (listener != null) {
				try {
					listener.onUpdateComplete(false,"onTransmitDataFailure");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			sendPack(mPackIndex);
		}
	}
	
	public void transmitData(byte[] data,int index) {
		try {
			// Sleeps the calling thread 10 ms before each pack is sent.
			Thread.sleep(10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] cmd = TCMUpdateCommand.transmitData(data,index);
		mTransmitHandler.postDelayed(new Runnable() {
		 	 
			@Override
			public void run() {
				onTransmitDataFailure();
			}
		}, 1000);
		writeData(cmd);
	}
	
	private int writeData(byte[] data){
		return  writeData(this, data);
	}
    @Override public int writeData(EloUsbDevice device,byte[] data) {
		// The parent is set in EloTCMDevice.getDevices; without it nothing is sent and 0 is
		// returned, and the timeout armed before the write still fires as a failure.
		if(parentDevice != null){
			return parentDevice.writeData(device, data);
		}else{
			return 0;
		}
	}
	
	/**
	 * Claims a frame by its main and sub command pair alone; the frame number is ignored.
	 */
	@Override public boolean canHandleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
		if(data == null){return  false;}
		for (byte[] arr : COMMANDS) {
			if( arr[0] == mainCmd && arr[1] == subCmd){
				return true;
			}
		}
		return false;
	}
	
	@Override public void handleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
		if (mainCmd == TCMUpdateCommand.MAINCMD_SPI) {
			// version reply
			if (subCmd == TCMUpdateCommand.SUBCMD_GET_VERSION) {
				resetRetry();
				FTDIUtil.storeNextIndex(context,frame);
				// Version text is every byte from FTDI_DATASTART_INDEX up to, but not including,
				// the final checksum byte.
				int length = data.length - FTDICommand.FTDI_DATASTART_INDEX - 1;
				byte[] version = new byte[length];
				System.arraycopy(data, FTDICommand.FTDI_DATASTART_INDEX,
						version, 0, length);
				StringBuilder sb = new StringBuilder();
				for (int idx = 0; idx < version.length; idx++) {
					sb.append((char)version[idx]);
				}
				versionDevice = new String(version);
				Log.d(TAG,"versionDevice:"+ sb.toString());
				
				// Wakes the wait in getTCMVersion, which holds the same lock, so it returns the
				// new versionDevice before its 500 ms run out.
				synchronized (lock) {
					lock.notify();
				}
			} else if (subCmd == TCMUpdateCommand.SUBCMD_BEGIN_UPDATE) {
				Log.e(TAG,"MAINCMD_SPI:SUBCMD_BEGIN_UPDATE");
				boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 0X01;
				if(isSuccess){
					resetRetry();
					mBeginUpdateHandler.removeCallbacksAndMessages(null);
					if (listener != null) {
						try {
							listener.onUpdateStart();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (firmData == null || firmData.length == 0) {
						if (listener != null) {
							try {
								listener.onUpdateComplete(false,"No Firm");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						sendPack(0);
					}
				}else{
					onBeginFirmUpdateFailure();
				}
			} else if (subCmd == TCMUpdateCommand.SUBCMD_STOP_UPDATE) {
				Log.e(TAG,"MAINCMD_SPI:SUBCMD_STOP_UPDATE");
				boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 0X01;
				if(isSuccess){
					resetRetry();
					mCompleteUpdateHandler.removeCallbacksAndMessages(null);
					if (listener != null) {
						try {
							listener.onUpdateComplete(true,"");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else{
					onCompleteFirmUpdateFailure();
				}
			} else if (subCmd == TCMUpdateCommand.SUBCMD_TRANSMIT) {
				Log.e(TAG,"MAINCMD_SPI:SUBCMD_TRANSMIT");
				boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 0X01;
				if(isSuccess){
					resetRetry();
					mTransmitHandler.removeCallbacksAndMessages(null);
					if (listener != null) {
						try {
							// Progress is held to 1..99, so the end is reported only through
							// onUpdateComplete; pack 0 of 3 gives 100 * 1 / 3 = 33, and the last
							// pack gives 100, shown as 99.
							int prog = 100 * (mPackIndex + 1) / getTotalPack();
							if(prog < 1){
								prog = 1;
							}
							if(prog >= 100){
								prog = 99;
							}
							listener.onUpdateProgress(prog);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The next pack goes out only after this one is acknowledged; after the last
					// pack, complete is requested.
					if (isHaveData(mPackIndex + 1)) {
						sendPack(mPackIndex + 1);
					} else {
						completeFirmUpdate();
					}
				}else{
					onTransmitDataFailure();
				}
			}
		}else if(mainCmd == TCMUpdateCommand.CMD_FLASH){
			// begin update response
			if (subCmd == TCMUpdateCommand.SUB_CMD_FLASH_ERASE_DONE) {
				// ERASE_DONE takes the same path as the SPI begin reply.
				boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 0X01;
				if(isSuccess){
					resetRetry();
					mBeginUpdateHandler.removeCallbacksAndMessages(null);
					if (listener != null) {
						try {
							listener.onUpdateStart();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (firmData == null || firmData.length == 0) {
						if (listener != null) {
							try {
								listener.onUpdateComplete(false,"No Firm");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						sendPack(0);
					}
				}else{
					onBeginFirmUpdateFailure();
				}
			// stop update response
			} else if (subCmd == TCMUpdateCommand.SUB_CMD_FLASH_WRITE_DONE) {
				 
				// WRITE_DONE ends the update the same way as the SPI stop reply.
				boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 0X01;
				if(isSuccess){
					resetRetry();
					mCompleteUpdateHandler.removeCallbacksAndMessages(null);
					if (listener != null) {
						try {
							listener.onUpdateComplete(true,"");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else{
					onCompleteFirmUpdateFailure();
				}
			// transmit response
			} else if (subCmd == TCMUpdateCommand.SUB_CMD_FLASH_PACK_DONE) {
				boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 0X01;
				if(isSuccess){
					resetRetry();
					mTransmitHandler.removeCallbacksAndMessages(null);
					if (listener != null) {
						try {
							// Same as the SPI path but without the lower bound, so pack 0 of 200
							// reports 100 * 1 / 200 = 0.
							int prog = 100 * (mPackIndex + 1) / getTotalPack();
							if(prog >= 100){
								prog = 99;
							}
							listener.onUpdateProgress(prog);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (isHaveData(mPackIndex + 1)) {
						sendPack(mPackIndex + 1);
					} else {
						completeFirmUpdate();
					}
				}else{
					onTransmitDataFailure();
				}
			}
		}
	}

	IEloTCMUpdaterServiceInterface listener = null;
	public void setTCMUpdateEventListener(IEloTCMUpdaterServiceInterface listener) {
		this.listener = listener;
	}
	public EloTCMUpdaterDevice() {
		mBeginUpdateHandler = new Handler();
		mCompleteUpdateHandler = new Handler();
		mTransmitHandler = new Handler();
	}
	/**
	 * The lock is the Class object of the runtime class, shared by all instances of that class.
	 */
	private final Object lock = getClass();
	/**
	 * versionDevice is cleared, the request is sent, and the thread waits up to 500 ms; wait
	 * releases the lock so handleCommand can store the reply and notify. Returns null if no reply
	 * came in time.
	 */
	public String getTCMVersion() {
		Log.d(TAG,"getTCMVersion");
		byte[] cmd = TCMUpdateCommand.getVersion(context);
		synchronized (lock) {
			try {
				versionDevice = null;
				writeData(cmd);
				System.out.println("start wait........");
				lock.wait(500);
				System.out.println("end wait........");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return versionDevice;
	}
	private byte[] firmData = null;
	private String versionDevice;
	private String versionFile;
	/**
	 * Returns true only when the image has a readable version, a board version is known, and the
	 * two differ; the image is kept once copied even when false is returned.
	 */
	public boolean setFirmwareData(byte[] data) {
		if (data == null || data.length == 0) {
			firmData = null;
			return false;
		}
		firmData = new byte[data.length];
		System.arraycopy(data, 0, firmData, 0, data.length);
		byte[] versionBytes = getFirmBytes(data);
		if (versionBytes == null) {
			versionFile = null;
			return false;
		}
		versionFile = new String(versionBytes);
		if(versionFile == null || versionFile.length() == 0){
			return false;
		}
		if (versionDevice == null || versionDevice.length() == 0) {
			return false;
		}
		if (versionDevice.equals(versionFile)) {
			return false;
		} else {
			return true;
		}
	}
	public boolean setFirmwareData(String fileName) {
		byte[] data = EloHelper.readFromStorage(fileName);
		return setFirmwareData(data);
	}

	public void startUpdate() {
		beginFirmUpdate();
		
	}
	/**
	 * The image ends with the version bytes, then their length, then a checksum. A 100-byte image
	 * whose second-to-last byte is 4 holds its version at indexes 94 to 97, and
	 * FTDICommand.checksum(firmData, 94, 99) must equal the last byte.
	 */
	public byte[] getFirmBytes(byte[] firmData) {
		if (firmData == null) {
			return null;
		}
		if (firmData.length < 22) {
			return null;
		}
		int totalLength = firmData.length;
		int storedChecksum = firmData[totalLength - 1];
		int versionLength = firmData[totalLength - 2];
		int checksum = FTDICommand.checksum(firmData, totalLength - 2 - versionLength, totalLength -1);
		if (storedChecksum == checksum) {
			byte[] firmVer = new byte[versionLength];
			System.arraycopy(firmData, totalLength - 2 - versionLength, firmVer, 0,
					versionLength);
			return firmVer;
		} else {
			return null;
		}
	}
}
