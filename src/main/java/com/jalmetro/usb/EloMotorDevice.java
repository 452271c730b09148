/*
 * Same request-and-wait pattern as EloLightDevice, here for command pair 2/67: rotate sends a
 * step, then blocks on the class-wide lock for up to 500 ms. handleCommand, on the reading thread,
 * resynchronises the frame index, stores the success byte and wakes the waiter.
 */
package com.jalmetro.usb;

import android.util.Log;

import com.jalmetro.ftdi.FTDICommand;
import com.jalmetro.ftdi.FTDIUtil;

/**
 * Turns the camera motor through the parent device and waits briefly for the matching reply,
 * command pair 2/67. The signed step travels as two big-endian bytes.
 */
public class EloMotorDevice extends EloUsbDevice {
    private final static String TAG = EloMotorDevice.class.getSimpleName();
    private final static byte MAINCMD_MOTOR = 2;
    private final static byte SUBCMD_ROTATE = 67;
    private final static long REPLY_WAIT = 500;

    private Object lock = getClass();
    private boolean successFlag = false;

    @Override
    public boolean openDevice() {
        return true;
    }

    /**
     * Returns true only if a reply with success byte 1 arrives within the wait.
     */
    public boolean rotate(int perStep) {
        byte[] data = new byte[2];
        // Only the low 16 bits are sent. For example, 5 gives {0x00, 0x05} and -1 gives {0xFF,
        // 0xFF}; values beyond the short range wrap.
        data[0] = (byte) ((perStep >> 8) & 0xFF);
        data[1] = (byte) (perStep & 0xFF);
        byte[] cmd = FTDICommand.generateCommand(context, MAINCMD_MOTOR, SUBCMD_ROTATE, data);
        boolean result;
        synchronized (lock) {
            try {
                // Reset first so that a stale success from an earlier reply is never returned.
                successFlag = false;
                writeData(this, cmd);
                // Releases lock while waiting so the reply thread can set the flag; times out
                // after REPLY_WAIT.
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
        return data != null && mainCmd == MAINCMD_MOTOR && subCmd == SUBCMD_ROTATE;
    }

    @Override
    public void handleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
        if (mainCmd == MAINCMD_MOTOR && subCmd == SUBCMD_ROTATE) {
            FTDIUtil.storeNextIndex(context, frame);
            // Success is the byte at FTDI_SUCCESS_INDEX equal to 1.
            boolean isSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 1;
            Log.d(TAG, "rotate:" + isSuccess);
            synchronized (lock) {
                successFlag = isSuccess;
                lock.notify();
            }
        }
    }
}
