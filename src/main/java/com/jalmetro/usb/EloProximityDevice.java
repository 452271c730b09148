/*
 * Receives distance reports from a proximity sensor and hands them to a registered listener. The
 * parent device offers each reply to canHandleCommand, which accepts two command pairs, and then
 * calls handleCommand. A 2/120 reply is decoded into a distance in millimetres, with -1 meaning no
 * reading, and goes to listener.onDistance. A 2/121 reply only has its frame passed to
 * FTDIUtil.storeNextIndex. sendCommand writes a frame through the parent, waits up to 50 ms on
 * lock and logs the state of successFlag.
 */
package com.jalmetro.usb;

import android.util.Log;

import com.jalmetro.ftdi.FTDICommand;
import com.jalmetro.ftdi.FTDIUtil;
import com.jalmetro.posapi.tcm.ITCMProximityEventListener;

public class EloProximityDevice extends EloUsbDevice {
    private final static String TAG = EloProximityDevice.class.getSimpleName();
    private static final byte[][] COMMANDS = {
            new byte[]{2, 120},
            new byte[]{2, 121}
    };

    private Object lock = getClass();
    private boolean successFlag = false;
    /**
     * Stays null until setProximityEventListener is called. While it is null, decoded distances
     * are dropped.
     */
    private ITCMProximityEventListener listener = null;

    public void setProximityEventListener(ITCMProximityEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean openDevice(){
        return true;
    }

    private void sendCommand(byte[] cmd){
        synchronized (lock){
            try {
                successFlag = false;
                writeData(this, cmd);
                System.out.println("start wait........");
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
            if(subCmd == 120){
                FTDIUtil.storeNextIndex(context, frame);
                int distanceInMM = -1;
                // If the first data byte is 0, the distance is -1. Otherwise the next two bytes
                // form a big-endian unsigned 16-bit value. For example, bytes 0x01 and 0x2C give
                // 0x012C = 300 mm. The 0xFF mask stops sign extension, so a byte of 0x9C counts as
                // 156, not -100.
                if(data[FTDICommand.FTDI_DATASTART_INDEX] == 0) {
                    distanceInMM = -1;
                }else{
                    distanceInMM = 0;
                    distanceInMM |= ( 0xFF & data[FTDICommand.FTDI_DATASTART_INDEX+1])<<8;
                    distanceInMM |= ( 0xFF & data[FTDICommand.FTDI_DATASTART_INDEX+2])<<0;
                }
                if(listener != null){
                    // This runs on whatever thread called handleCommand, with no lock held.
                    listener.onDistance(distanceInMM);
                }

            }else if(subCmd == 121){
                FTDIUtil.storeNextIndex(context, frame);
            }
        }

    }
}
