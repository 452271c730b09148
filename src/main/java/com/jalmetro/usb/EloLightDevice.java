/*
 * setLightStatus blocks the calling thread on a lock while the board's reply arrives on the
 * parent's reading thread. There handleCommand resynchronises the frame index, records the success
 * byte and wakes the waiter. Since the lock is the class object, every EloLightDevice instance
 * shares it, so only one light request waits at a time.
 */
package com.jalmetro.usb;

import android.util.Log;

import com.jalmetro.constants.PeripheralConstants;
import com.jalmetro.ftdi.FTDICommand;
import com.jalmetro.ftdi.FTDIUtil;

import java.nio.charset.StandardCharsets;

/**
 * Sets the light through the parent device and waits briefly for the matching reply, command
 * pair 2/66. The state travels as its text, e.g. "ON_GREEN".
 */
public class EloLightDevice extends EloUsbDevice {
    private final static String TAG = EloLightDevice.class.getSimpleName();
    private final static byte MAINCMD_LIGHT = 2;
    private final static byte SUBCMD_LIGHT = 66;
    private final static long REPLY_WAIT = 500;
    /**
     * The states the board takes as commands; the ERR_ states are only reported.
     */
    private static final String[] COMMANDS = {
            PeripheralConstants.Light.STATUS_OFF,
            PeripheralConstants.Light.STATUS_ON_BLUE,
            PeripheralConstants.Light.STATUS_ON_RED,
            PeripheralConstants.Light.STATUS_ON_YELLOW,
            PeripheralConstants.Light.STATUS_ON_GREEN,
            PeripheralConstants.Light.STATUS_BLINK_BLUE,
            PeripheralConstants.Light.STATUS_BLINK_RED,
            PeripheralConstants.Light.STATUS_BLINK_YELLOW,
            PeripheralConstants.Light.STATUS_BLINK_GREEN,
            PeripheralConstants.Light.STATUS_BREATH_BLUE,
            PeripheralConstants.Light.STATUS_BREATH_RED,
            PeripheralConstants.Light.STATUS_BREATH_GREEN
    };

    /**
     * getClass() is the same object for all instances of this class, so requests from different
     * instances serialise.
     */
    private Object lock = getClass();
    /**
     * Written by the reply thread and read by the requester, both only while holding lock.
     */
    private boolean successFlag = false;

    /**
     * Exact, case-sensitive match against COMMANDS; null matches nothing, so "PURPLE" or
     * "on_green" is rejected.
     */
    public static boolean isValidCommand(String command) {
        for (String state : COMMANDS) {
            if (state.equals(command))
                return true;
        }
        return false;
    }

    @Override
    public boolean openDevice() {
        return true;
    }

    /**
     * Returns true only if a reply with success byte 1 arrives within the wait.
     */
    public boolean setLightStatus(String status) {
        // "ON_GREEN" becomes its 8 ASCII bytes as the payload.
        byte[] data = status.getBytes(StandardCharsets.US_ASCII);
        byte[] cmd = FTDICommand.generateCommand(context, MAINCMD_LIGHT, SUBCMD_LIGHT, data);
        boolean result;
        synchronized (lock) {
            try {
                // Cleared before sending so that a success left over from an earlier reply is not
                // reported for this request.
                successFlag = false;
                writeData(this, cmd);
                // wait releases lock so handleCommand can take it. It returns after notify or 500
                // ms; a reply that comes later sets the flag, but this call has already read it.
                lock.wait(REPLY_WAIT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = successFlag;
        }
        return result;
    }

    @Override
    public boolean canHandleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
        // A null payload is refused here so that handleCommand can index it unchecked.
        return data != null && mainCmd == MAINCMD_LIGHT && subCmd == SUBCMD_LIGHT;
    }

    @Override
    public void handleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
        if (mainCmd == MAINCMD_LIGHT && subCmd == SUBCMD_LIGHT) {
            // The next request continues after the reply's frame number.
            FTDIUtil.storeNextIndex(context, frame);
            // Only the value 1 counts as success; any other byte reports failure.
            boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 1;
            Log.d(TAG, "setLightStatus:" + isSuccess);
            synchronized (lock) {
                successFlag = isSuccess;
                // notify wakes one thread waiting in setLightStatus.
                lock.notify();
            }
        }
    }
}
