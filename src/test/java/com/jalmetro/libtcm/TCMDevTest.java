/*
 * Exercises TCMDev and its TCMService against the board simulated by ShadowTCMBoard. Covered are
 * opening with and without USB permission, light, beep, volumes, power, scheduled tasks, firmware
 * update and proximity reports. Tests that need the board call openBoard; tearDown closes whatever
 * was opened. Results are read back from the state ShadowTCMBoard records. Events from other
 * threads go into queues polled with timeouts, so a missing reply fails the test instead of
 * hanging it.
 */
package com.jalmetro.libtcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jalmetro.constants.ITCMServiceConsts;
import com.jalmetro.posapi.tcm.ITCMUpdateEventListener;
import com.jalmetro.service.TCMService;
import com.jalmetro.stubs.ShadowTCMBoard;
import com.jalmetro.stubs.UsbStubDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TCMDevTest {
    private Context context;
    private TCMDev dev;
    private TCMService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The board must be attached before TCMDev is created and opened.
     */
    private void openBoard() {
        UsbStubDevices.attachBoard(true);
        dev = new TCMDev(context);
        dev.open();
        service = dev.getService();
    }

    @After
    public void tearDown() {
        // dev stays null in tests that never open a board.
        if (dev != null) {
            dev.close();
        }
    }

    /** Firmware: filler, then the version, its length and a checksum over both. */
    public static byte[] firmware(String version) {
        // Layout: 300 filler bytes, the version text, one length byte, one checksum byte. "2.0.0"
        // gives 307 bytes with 5 at index 305.
        byte[] text = version.getBytes(StandardCharsets.US_ASCII);
        byte[] image = new byte[300 + text.length + 2];
        for (int i = 0; i < 300; i++) {
            // Filler wraps past 127, so bytes 128..255 become negative values.
            image[i] = (byte) i;
        }
        System.arraycopy(text, 0, image, 300, text.length);
        image[image.length - 2] = (byte) text.length;
        byte sum = 0;
        // Byte arithmetic sums modulo 256 over the text and the length byte. For "2.0.0",
        // 50+46+48+46+48+5 = 243, stored as (byte) 243 = -13.
        for (int i = 300; i < image.length - 1; i++) {
            sum += image[i];
        }
        image[image.length - 1] = sum;
        return image;
    }

    private static Bundle task(long time, int device, int action) {
        // A task is three values keyed by ITCMServiceConsts: a time in seconds, a device code and
        // an action code.
        Bundle bundle = new Bundle();
        bundle.putLong(ITCMServiceConsts.SCHEDULED_TIME, time);
        bundle.putInt(ITCMServiceConsts.SCHEDULED_DEVICE, device);
        bundle.putInt(ITCMServiceConsts.SCHEDULED_ACTION, action);
        return bundle;
    }

    @Test
    public void openBringsTheBoardOnlineAndSetsItsClock() {
        openBoard();
        assertTrue(dev.isOpen());
        assertNotNull(service.getLightDevice());
        assertNotNull(service.getScheduleTaskDevice());
        // Opening sets the board clock to the current epoch seconds; 5 s of slack covers the time
        // the open takes.
        assertEquals(System.currentTimeMillis() / 1000, ShadowTCMBoard.getTimeSet(), 5);

        dev.close();
        assertFalse(dev.isOpen());
        // After close the service hands out no light device.
        assertNull(service.getLightDevice());
    }

    @Test
    public void boardWithoutPermissionIsNotOpenedAndPermissionIsRequested() {
        UsbStubDevices.attachBoard(false);
        dev = new TCMDev(context);
        dev.open();
        assertFalse(dev.isOpen());
        // FLAG_NO_CREATE only returns an existing PendingIntent, so a non-null result shows that
        // open created a permission request with this action.
        assertNotNull(PendingIntent.getBroadcast(context, 0, new Intent("com.elo.sdk.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void lightTakesOnlyLightCommands() {
        openBoard();
        assertTrue(service.setLight("ON_GREEN"));
        assertEquals("ON_GREEN", ShadowTCMBoard.getLight());

        int frames = ShadowTCMBoard.getFramesReceived();
        // An unknown state is refused before anything is written: the board's frame count stays
        // the same.
        assertFalse(service.setLight("PURPLE"));
        assertEquals(frames, ShadowTCMBoard.getFramesReceived());
    }

    @Test
    public void beepReachesTheBoard() {
        openBoard();
        service.beep();
        assertEquals(1, ShadowTCMBoard.getBeeps());
    }

    @Test
    public void volumesReachTheBoardClampedTo16() {
        openBoard();
        service.setBeepVolume(7);
        // 20 exceeds the maximum and the board records 16.
        service.setUSBVolume(20);
        assertEquals(7, ShadowTCMBoard.getBeepVolume());
        assertEquals(16, ShadowTCMBoard.getUsbVolume());
    }

    @Test
    public void devicePowerReachesTheBoard() {
        openBoard();
        service.setDevicePower(ITCMServiceConsts.DEVICE_PRINTER, 1);
        assertEquals(Integer.valueOf(1), ShadowTCMBoard.getPower(ITCMServiceConsts.DEVICE_PRINTER));
    }

    @Test
    public void scheduledTasksAreAddedListedAndRemoved() {
        openBoard();
        assertTrue(service.addScheduledTask(task(1900000000L, ITCMServiceConsts.DEVICE_PRINTER, ITCMServiceConsts.ACTION_TURNON)));
        assertTrue(service.addScheduledTask(task(1900003600L, ITCMServiceConsts.DEVICE_SCANNER, ITCMServiceConsts.ACTION_TURNOFF)));
        // The list is read back from the board, so its length shows that both tasks were stored.
        assertEquals(2, service.getAllScheduledTasks().getLongArray(ITCMServiceConsts.SCHEDULED_TIME).length);

        // Removal matches on time, device and action; only the scanner task remains.
        assertTrue(service.removeScheduledTask(task(1900000000L, ITCMServiceConsts.DEVICE_PRINTER, ITCMServiceConsts.ACTION_TURNON)));
        Bundle left = service.getAllScheduledTasks();
        assertArrayEquals(new long[]{1900003600L}, left.getLongArray(ITCMServiceConsts.SCHEDULED_TIME));
        assertArrayEquals(new int[]{ITCMServiceConsts.DEVICE_SCANNER}, left.getIntArray(ITCMServiceConsts.SCHEDULED_DEVICE));

        // removeAllScheduledTasks empties the board, and the list then returns empty arrays rather
        // than null.
        assertTrue(service.removeAllScheduledTasks());
        assertEquals(0, ShadowTCMBoard.getTaskCount());
        assertEquals(0, service.getAllScheduledTasks().getIntArray(ITCMServiceConsts.SCHEDULED_ACTION).length);

        Bundle noTime = task(0, ITCMServiceConsts.DEVICE_PRINTER, ITCMServiceConsts.ACTION_TURNON);
        // A task without a time is refused.
        noTime.remove(ITCMServiceConsts.SCHEDULED_TIME);
        assertFalse(service.addScheduledTask(noTime));
        assertArrayEquals(new int[]{2, 3, 11}, service.getAllSupportDevices().getIntArray(ITCMServiceConsts.SCHEDULED_DEVICE));
    }

    @Test
    public void lateTaskListsLeaveTheListReadWhole() throws Exception {
        openBoard();
        // Twenty tasks with distinct times, all above 1900000000.
        for (int i = 1; i <= 20; i++) {
            service.addScheduledTask(task(1900000000L + i, ITCMServiceConsts.DEVICE_PRINTER, ITCMServiceConsts.ACTION_TURNON));
        }
        AtomicBoolean reading = new AtomicBoolean(true);
        // This thread pushes unsolicited task lists every millisecond. Each of the 200 reads below
        // must still return exactly the 20 stored times, not a list mixed with or cut short by a
        // late one.
        Thread board = new Thread(() -> {
            while (reading.get()) {
                ShadowTCMBoard.sendTaskList();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        board.start();
        try {
            for (int i = 0; i < 200; i++) {
                long[] times = service.getAllScheduledTasks().getLongArray(ITCMServiceConsts.SCHEDULED_TIME);
                assertEquals(20, times.length);
                for (long time : times) {
                    assertTrue(time > 1900000000L);
                }
            }
        } finally {
            // In finally, so the pushing thread stops and is joined even when an assertion fails.
            reading.set(false);
            board.join();
        }
    }

    @Test
    public void refusedUpdateStepsAreRetriedThenReportedFailedOnce() throws Exception {
        openBoard();
        service.setFirmwareData(firmware("2.0.0"));
        final LinkedBlockingQueue<Boolean> completed = new LinkedBlockingQueue<>();
        service.setTCMUpdateEventListener(new ITCMUpdateEventListener() {
            public void onUpdateStart() { }
            public void onUpdateProgress(int percent) { }
            public void onUpdateComplete(boolean isSuccess, String message) { completed.add(isSuccess); }
        });

        // The board is told to refuse update steps; the update must then report failure exactly
        // once.
        ShadowTCMBoard.refuse(7, 4);
        service.startUpdate();
        // poll returns null after 5 s if nothing was reported, which also fails the equality.
        assertEquals(Boolean.FALSE, completed.poll(5, TimeUnit.SECONDS));
        ShadowTCMBoard.refuse(5, 4);
        service.startUpdate();
        assertEquals(Boolean.FALSE, completed.poll(5, TimeUnit.SECONDS));

        // No timeout of a refused step is left to count another failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Advancing the main looper by 4 s runs any pending timeouts, and none may add a second
        // result.
        assertTrue(completed.isEmpty());
    }

    @Test
    public void firmwareUpdateInstallsTheNewVersion() throws Exception {
        openBoard();
        assertEquals("1.0.0", service.getTCMVersion());
        File same = File.createTempFile("firmware", ".bin");
        Files.write(same.toPath(), firmware("1.0.0"));
        // An image with the installed version 1.0.0 is refused; the 2.0.0 image is accepted.
        assertFalse(service.setFirmwareData(same.getPath()));
        File newer = File.createTempFile("firmware", ".bin");
        Files.write(newer.toPath(), firmware("2.0.0"));
        assertTrue(service.setFirmwareData(newer.getPath()));

        final List<Integer> progress = new ArrayList<>();
        final LinkedBlockingQueue<Boolean> completed = new LinkedBlockingQueue<>();
        // Counted down by onUpdateStart, so a count of 0 afterwards shows the start event fired.
        final CountDownLatch started = new CountDownLatch(1);
        service.setTCMUpdateEventListener(new ITCMUpdateEventListener() {
            public void onUpdateStart() { started.countDown(); }
            public void onUpdateProgress(int percent) { progress.add(percent); }
            public void onUpdateComplete(boolean isSuccess, String message) { completed.add(isSuccess); }
        });
        // The light is set before the update; once the update is done the board shows OFF.
        service.setLight("ON_BLUE");
        service.startUpdate();

        assertEquals(Boolean.TRUE, completed.poll(10, TimeUnit.SECONDS));
        assertEquals(0, started.getCount());
        assertEquals("OFF", ShadowTCMBoard.getLight());
        // Progress arrives exactly as 33, 66 and 99, in that order.
        assertEquals(List.of(33, 66, 99), progress);
        assertEquals("2.0.0", service.getTCMVersion());
    }

    @Test
    public void proximityReportsReachTheListenerInMillimetres() throws Exception {
        openBoard();
        LinkedBlockingQueue<Integer> distances = new LinkedBlockingQueue<>();
        // The listener gets millimetres as integers, and -1 when there is no target.
        service.getProximityDevice().setProximityEventListener(distances::add);
        ShadowTCMBoard.sendProximity(300);
        assertEquals(Integer.valueOf(300), distances.poll(5, TimeUnit.SECONDS));
        ShadowTCMBoard.sendNoTarget();
        assertEquals(Integer.valueOf(-1), distances.poll(5, TimeUnit.SECONDS));
    }
}
