package com.jalmetro.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TCM board behind its FTDI chip, which can't be had here: a Robolectric shadow
 * of UsbDeviceConnection, registered in robolectric.properties. It parses the frames written to
 * the bulk OUT endpoint, keeps what the board would keep, and queues one reply per known command;
 * reads from the bulk IN endpoint return FTDI's two modem status bytes and at most 62 reply
 * bytes. Attach it with {@link UsbStubDevices#attachBoard}.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowTCMBoard extends ShadowUsbDeviceConnection {
    private static final int PACKET_SIZE = 64;
    private static final byte[] MODEM_STATUS = {0x01, 0x60};
    private static final int HEADER_LENGTH = 4;
    private static final String FIRST_VERSION = "1.0.0";

    private static final Object board = new Object();
    private static final ArrayDeque<Byte> replies = new ArrayDeque<>();
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private static final ArrayList<byte[]> tasks = new ArrayList<>();
    private static final Map<Integer, Integer> power = new HashMap<>();
    private static final Map<Integer, Integer> refusals = new HashMap<>();
    private static String version;
    private static String light;
    private static int beepVolume;
    private static int usbVolume;
    private static int motorPosition;
    private static int beeps;
    private static int framesReceived;
    private static long time;
    private static long timeSetAt;

    /** A fresh board: the first version and nothing kept; UsbStubDevices.attachBoard calls it. */
    public static void reset() {
        synchronized (board) {
            replies.clear();
            received.reset();
            image.reset();
            tasks.clear();
            power.clear();
            refusals.clear();
            version = FIRST_VERSION;
            light = null;
            beepVolume = usbVolume = motorPosition = beeps = framesReceived = 0;
            time = timeSetAt = 0;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (board) {
            // Here every OUT write is taken whole and returns its length, whereas Android's
            // bulkTransfer can return a negative value when the transfer fails.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                received.write(buffer, offset, length);
                parseReceived();
                return length;
            }
            // Here a timeout of zero returns at once with only the status bytes, whereas Android's
            // bulkTransfer treats zero as no timeout and waits.
            long end = System.currentTimeMillis() + timeout;
            long left = timeout;
            while (replies.isEmpty() && left > 0) {
                try {
                    board.wait(left);
                } catch (InterruptedException e) {
                    return -1;
                }
                left = end - System.currentTimeMillis();
            }
            if (length < MODEM_STATUS.length) {
                return 0;
            }
            System.arraycopy(MODEM_STATUS, 0, buffer, offset, MODEM_STATUS.length);
            int count = MODEM_STATUS.length;
            while (!replies.isEmpty() && count < Math.min(length, PACKET_SIZE)) {
                buffer[offset + count++] = replies.poll();
            }
            return count;
        }
    }

    /** The board reports a target at this distance. */
    public static void sendProximity(int distanceMm) {
        sendReport(new byte[]{1, (byte) (distanceMm >> 8), (byte) distanceMm});
    }

    /** The board reports that no target is in range. */
    public static void sendNoTarget() {
        sendReport(new byte[]{0, 0, 0});
    }

    /** The board answers the next frames of that sub-command with a failure, as a busy board does. */
    public static void refuse(int subCommand, int times) {
        synchronized (board) {
            refusals.put(subCommand, times);
        }
    }

    /** The board sends its task list unasked, as a get-all reply that comes late. */
    public static void sendTaskList() {
        synchronized (board) {
            execute((byte) 2, (byte) 37, 0, new byte[0]);
        }
    }

    private static void sendReport(byte[] payload) {
        synchronized (board) {
            queueReply((byte) 2, (byte) 120, 0, payload);
        }
    }

    public static String getLight() {
        synchronized (board) {
            return light;
        }
    }

    public static int getBeepVolume() {
        synchronized (board) {
            return beepVolume;
        }
    }

    public static int getUsbVolume() {
        synchronized (board) {
            return usbVolume;
        }
    }

    /** The power state last set for a device, or null. */
    public static Integer getPower(int device) {
        synchronized (board) {
            return power.get(device);
        }
    }

    public static int getMotorPosition() {
        synchronized (board) {
            return motorPosition;
        }
    }

    public static int getTaskCount() {
        synchronized (board) {
            return tasks.size();
        }
    }

    public static int getBeeps() {
        synchronized (board) {
            return beeps;
        }
    }

    public static String getVersion() {
        synchronized (board) {
            return version;
        }
    }

    /** The time the board's clock was last set to, in seconds. */
    public static long getTimeSet() {
        synchronized (board) {
            return time;
        }
    }

    public static int getFramesReceived() {
        synchronized (board) {
            return framesReceived;
        }
    }

    /** Takes every whole frame off the bytes received; bytes before a 0x7E are dropped. */
    private static void parseReceived() {
        byte[] data = received.toByteArray();
        int start = 0;
        while (true) {
            while (start < data.length && data[start] != 0x7E) {
                start++;
            }
            if (data.length - start < HEADER_LENGTH) {
                break;
            }
            int dataLength = ((data[start + 1] & 0xFF) << 8) | (data[start + 2] & 0xFF);
            if (data[start + 3] != sum(data, start, start + 3) || dataLength < 5) {
                start++;
                continue;
            }
            int end = start + HEADER_LENGTH + dataLength;
            if (end > data.length) {
                break;
            }
            if (data[end - 1] == sum(data, start + HEADER_LENGTH, end - 1)) {
                framesReceived++;
                int frame = ((data[start + 6] & 0xFF) << 8) | (data[start + 7] & 0xFF);
                execute(data[start + 4], data[start + 5], frame, Arrays.copyOfRange(data, start + 8, end - 1));
                start = end;
            } else {
                start++;
            }
        }
        received.reset();
        received.write(data, start, data.length - start);
    }

    private static void execute(byte main, byte sub, int frame, byte[] payload) {
        if (main != 2) {
            return;
        }
        if (refusals.getOrDefault((int) sub, 0) > 0) {
            refusals.merge((int) sub, -1, Integer::sum);
            queueReply(main, sub, frame, new byte[]{0});
            return;
        }
        boolean ok = true;
        switch (sub) {
            case 4:
                queueReply(main, sub, frame, version.getBytes(StandardCharsets.US_ASCII));
                return;
            case 5:
                image.reset();
                break;
            case 7:
                image.write(payload, 0, payload.length);
                break;
            case 6:
                String newVersion = readVersionTrailer(image.toByteArray());
                ok = newVersion != null;
                if (ok) {
                    version = newVersion;
                }
                break;
            case 33:
                time = toInt(payload, 0);
                timeSetAt = System.currentTimeMillis();
                break;
            case 34:
                long now = time + (System.currentTimeMillis() - timeSetAt) / 1000;
                queueReply(main, sub, frame, new byte[]{(byte) (now >> 24), (byte) (now >> 16), (byte) (now >> 8), (byte) now});
                return;
            case 35:
                ok = payload.length == 6;
                if (ok) {
                    tasks.add(payload);
                }
                break;
            case 36:
                ok = tasks.removeIf(task -> Arrays.equals(task, payload));
                break;
            case 37:
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] task : tasks) {
                    all.write(task, 0, task.length);
                }
                queueReply(main, sub, frame, all.toByteArray());
                return;
            case 38:
                tasks.clear();
                break;
            case 64:
                beeps++;
                break;
            case 65:
                power.put((int) payload[1], (int) payload[0]);
                break;
            case 66:
                light = new String(payload, StandardCharsets.US_ASCII);
                break;
            case 67:
                motorPosition += (short) (((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF));
                break;
            case 80:
                beepVolume = payload[0];
                break;
            case 81:
                usbVolume = payload[0];
                break;
            default:
                return;
        }
        queueReply(main, sub, frame, new byte[]{(byte) (ok ? 1 : 0)});
    }

    /**
     * The image ends with the version, its length and a checksum over both; null when the
     * checksum does not match.
     */
    private static String readVersionTrailer(byte[] data) {
        if (data.length < 2) {
            return null;
        }
        int length = data[data.length - 2];
        int from = data.length - 2 - length;
        if (length <= 0 || from < 0 || sum(data, from, data.length - 1) != data[data.length - 1]) {
            return null;
        }
        return new String(data, from, length, StandardCharsets.US_ASCII);
    }

    private static void queueReply(byte main, byte sub, int frame, byte[] payload) {
        int dataLength = 5 + payload.length;
        byte[] reply = new byte[HEADER_LENGTH + dataLength];
        reply[0] = 0x7E;
        reply[1] = (byte) (dataLength >> 8);
        reply[2] = (byte) dataLength;
        reply[3] = sum(reply, 0, 3);
        reply[4] = main;
        reply[5] = sub;
        reply[6] = (byte) (frame >> 8);
        reply[7] = (byte) frame;
        System.arraycopy(payload, 0, reply, 8, payload.length);
        reply[reply.length - 1] = sum(reply, HEADER_LENGTH, reply.length - 1);
        for (byte b : reply) {
            replies.add(b);
        }
        board.notifyAll();
    }

    private static byte sum(byte[] data, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i];
        }
        return sum;
    }

    private static long toInt(byte[] data, int offset) {
        return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
