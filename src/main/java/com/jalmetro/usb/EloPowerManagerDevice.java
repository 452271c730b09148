/*
 * Sends an on/off style power setting for one attached device to the hardware and reports whether
 * the hardware confirmed it. updateDevicePower builds the frame, and sendPowerSetting writes it
 * through the parent device and then blocks on lock for up to 50 ms. When the parent routes a
 * matching reply here, handleCommand records the reply's success byte and wakes the waiter. The
 * caller gets whatever the flag holds when the wait ends, so no reply within 50 ms yields false.
 */
package com.jalmetro.usb;

import android.util.Log;

import com.jalmetro.ftdi.FTDICommand;
import com.jalmetro.ftdi.FTDIUtil;

public class EloPowerManagerDevice extends EloUsbDevice {
    private final static String TAG = EloLightDevice.class.getSimpleName();
    private static final byte[][] COMMANDS = {
            new byte[]{2, 65}
    };

    /**
     * getClass() returns the one Class object for this type, so every instance waits and notifies
     * on the same monitor.
     */
    private Object lock = getClass();
    private boolean successFlag = false;

    @Override
    public boolean openDevice() {
        return true;
    }

    public boolean updateDevicePower(byte device, byte status) {
        // The payload order is status first, then device.
        byte[] data = new byte[2];
        data[0] = status;
        data[1] = device;
        byte[] cmd = FTDICommand.generateCommand(context, (byte) 2, (byte) 65, data);
        return sendPowerSetting(cmd);
    }

    private boolean sendPowerSetting(byte[] cmd) {
        boolean result;
        synchronized (lock) {
            try {
                // Cleared before the write so a success left over from an earlier reply is never
                // reported for this one.
                successFlag = false;
                writeData(this, cmd);
                System.out.println("start wait........");
                // wait releases lock, which lets handleCommand enter its own synchronized block
                // and notify. The wait returns on that notify or after 50 ms.
                lock.wait(50);
                System.out.println("end wait........");
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = successFlag;
        }
        return result;
    }

    @Override
    public int writeData(EloUsbDevice device, byte[] data) {
        if (parentDevice != null)
            return parentDevice.writeData(device, data);
        return 0;
    }

    @Override
    public boolean canHandleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
        if (data == null)
            return false;
        for (byte[] pair : COMMANDS) {
            // A reply is claimed only when its main and sub command match a pair in COMMANDS. A
            // null payload is never claimed.
            if (pair[0] == mainCmd && pair[1] == subCmd)
                return true;
        }
        return false;
    }

    @Override
    public void handleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
        if (mainCmd == 2 && subCmd == 65) {
            FTDIUtil.storeNextIndex(context, frame);
            boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 1;
            Log.d(TAG, "TCMLightCommand.SUBCMD_ON:" + isSuccess);
            synchronized (lock) {
                successFlag = isSuccess;
                lock.notify();
            }
        }

    }
}
