/*
 * Sets the beep volume and the USB audio volume on the hardware. Each setter clamps its value,
 * builds a one-byte frame with subcommand 80 or 81, and passes it to sendVolume. sendVolume writes
 * the frame through the parent device and waits on lock for up to 50 ms. handleCommand, reached
 * when the parent routes a matching reply here, stores the reply's success byte in successFlag and
 * notifies. The outcome is only logged, because neither setter returns it.
 */
package com.jalmetro.usb;

import android.util.Log;

import com.jalmetro.ftdi.FTDICommand;
import com.jalmetro.ftdi.FTDIUtil;

public class EloTCMAudioDevice extends EloUsbDevice {
    private final static String TAG = EloLightDevice.class.getSimpleName();
    private static final byte[][] COMMANDS = {
            new byte[]{2, 80},
            new byte[]{2, 81}
    };

    /**
     * This is the Class object, so every instance of this type shares one monitor.
     */
    private Object lock = getClass();
    private boolean successFlag = false;

    @Override
    public boolean openDevice(){
        return true;
    }

    public void setBeepAudio(int vol){
        byte[] data = new byte[1];
        // The volume is clamped to 0 to 16 so it fits one byte. For example, -3 is sent as 0 and
        // 20 is sent as 16.
        if(vol < 0) vol = 0;
        if(vol > 16) vol = 16;
        data[0] = (byte)vol;
        byte[] cmd = FTDICommand.generateCommand(context,(byte)2,(byte)80, data);
        sendVolume(cmd);
    }

    public void setUSBAudio(int vol){
        // The clamping here matches setBeepAudio, and only the subcommand differs.
        byte[] data = new byte[1];
        if(vol < 0) vol = 0;
        if(vol > 16) vol = 16;
        data[0] = (byte)vol;
        byte[] cmd = FTDICommand.generateCommand(context,(byte)2,(byte)81, data);
        sendVolume(cmd);
    }

    private void sendVolume(byte[] cmd){
        synchronized (lock){
            try {
                // Cleared before writing so the log line shows Fail when no reply arrives within
                // 50 ms.
                successFlag = false;
                writeData(this, cmd);
                System.out.println("start wait........");
                // wait releases lock, which lets handleCommand take it to set successFlag and
                // notify.
                lock.wait(50);
                System.out.println("end wait........");
                Log.d(TAG,"sendVol:"+(successFlag?"Success":"Fail"));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public int writeData(EloUsbDevice device, byte[] data) {
        if(parentDevice != null)
            return parentDevice.writeData(device,data);
        return 0;
    }

    @Override
    public boolean canHandleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
        if(data == null)
            return false;
        for(byte[] pair: COMMANDS){
            if(pair[0] == mainCmd && pair[1] == subCmd)
                return true;
        }
        return false;
    }

    @Override
    public void handleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
        if(mainCmd == 2){
            // Both reply branches do the same work and differ only in their log text. Each stores
            // the frame, reads the success byte, and updates successFlag under lock before
            // notifying the sender.
            if(subCmd == 80){
                FTDIUtil.storeNextIndex(context, frame);
                boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 1;
                Log.d(TAG, "TCMLightCommand.SUBCMD_BEEPAUDIO:"+isSuccess);
                synchronized (lock) {
                    successFlag = isSuccess;
                    lock.notify();
                }
            }else if(subCmd == 81){
                FTDIUtil.storeNextIndex(context, frame);
                boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 1;
                Log.d(TAG, "TCMLightCommand.SUBCMD_USBAUDIO:"+isSuccess);
                synchronized (lock) {
                    successFlag = isSuccess;
                    lock.notify();
                }
            }

        }

    }
}
