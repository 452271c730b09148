/*
 * Tests ThermalController with a permitted board and an IR camera attached through UsbStubDevices,
 * and a scene painted into MagDevice by putFace before each test. Covered are start and stop as
 * the camera comes and goes, frames as bitmaps, the face temperature judged against boundaries,
 * offset, unit and emissivity, camera facts, proximity distances with flat field correction, the
 * motor, firmware update progress and saving a frame. setUp builds a fresh controller and tearDown
 * stops it, so tests that stop it themselves stop it twice.
 */
package com.jalmetro.thermallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.jalmetro.libtcm.TCMDevTest;
import com.jalmetro.stubs.ShadowTCMBoard;
import com.jalmetro.stubs.UsbStubDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.com.magnity.coresdk.MagDevice;

@RunWith(RobolectricTestRunner.class)
public class ThermalControllerTest {
    private static final String SERIAL = "IR-0001";
    /** The face, in top-down pixel rows and columns, and its hottest pixel. */
    private static final Rect FACE = new Rect(60, 40, 99, 79);
    private static final int HOT_X = 80;
    private static final int HOT_Y = 50;

    private Context context;
    private UsbDevice camera;
    private ThermalController controller;

    /** A 25 degree room, a face at faceMilli and its hottest pixel 0.3 degrees above it. */
    public static void putFace(int faceMilli) {
        // Row-major 160x120 buffer in the camera's bottom-up row order.
        int[] scene = new int[160 * 120];
        for (int row = 0; row < 120; row++) {
            for (int x = 0; x < 160; x++) {
                boolean inFace = x >= FACE.left && x <= FACE.right && row >= FACE.top && row <= FACE.bottom;
                int t = inFace ? faceMilli : 25000;
                if (x == HOT_X && row == HOT_Y) {
                    // The hottest pixel overrides the face, e.g. 36500 becomes 36800.
                    t = faceMilli + 300;
                }
                // Top-down row r is stored at camera row 119 - r.
                scene[(119 - row) * 160 + x] = t;
            }
        }
        // 30000 is the camera's inner temperature in thousandths of a degree, read back as 30.0 C
        // in cameraFactsAreRead.
        MagDevice.setScene(scene, 30000);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        UsbStubDevices.attachBoard(true);
        // Kept so that tests can detach this exact device and attach it again.
        camera = UsbStubDevices.attachCamera(SERIAL);
        putFace(36500);
        controller = new ThermalController(context);
    }

    @After
    public void tearDown() {
        controller.onStop();
    }

    private void broadcast(String action, UsbDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper runs the receivers before the test asserts the controller's
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap nextFrame() throws InterruptedException {
        LinkedBlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();
        // The delegate is installed only for one frame and then cleared, so later frames are not
        // collected.
        controller.setNewIRFrameDelegate(frames::add);
        // null when no frame arrives within 5 s.
        Bitmap frame = frames.poll(5, TimeUnit.SECONDS);
        controller.setNewIRFrameDelegate(null);
        return frame;
    }

    private TemperatureResult readFace() {
        // Passes a copy, so the shared static FACE is never handed to the controller.
        return controller.readTemperatureInRect(new Rect(FACE));
    }

    @Test
    public void startsAndStopsWithTheCamera() {
        controller.onStart();
        assertTrue(controller.isWorking());
        // The device leaves the USB manager before the broadcast, as on a real unplug.
        UsbStubDevices.detach(camera);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera);
        assertFalse(controller.isWorking());
        camera = UsbStubDevices.attachCamera(SERIAL);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertTrue(controller.isWorking());
        controller.onStop();
        assertFalse(controller.isWorking());

        UsbStubDevices.detach(camera);
        // Starting with no camera attached leaves the controller not working.
        controller.onStart();
        assertFalse(controller.isWorking());
    }

    @Test
    public void framesReachTheDelegateAsBitmaps() throws Exception {
        controller.onStart();
        Bitmap frame = nextFrame();
        // The bitmap has the scene's size, 160 by 120.
        assertEquals(160, frame.getWidth());
        assertEquals(120, frame.getHeight());
    }

    @Test
    public void faceIsJudgedAgainstTheBoundaries() {
        controller.onStart();
        TemperatureResult result = readFace();
        assertEquals(ThermalConst.Thermal_Judgement_Normal, result.getJudgement());
        // The point is normalised and top-down: 80/160 = 0.5 and 50/120 ≈ 0.417, so the row flip
        // in putFace is undone.
        assertEquals(HOT_X / 160f, result.getPoint().x, 1e-6);
        assertEquals(HOT_Y / 120f, result.getPoint().y, 1e-6);
        // Expected near 36.6 within 0.1, with the face at 36.5 and its hottest pixel at 36.8.
        assertEquals(36.6, result.getArmTemperature(), 0.1);

        putFace(37500);
        // A 37.5 face is judged fever, and a 41.0 face beyond boundary.
        assertEquals(ThermalConst.Thermal_Judgement_Fever, readFace().getJudgement());
        putFace(41000);
        assertEquals(ThermalConst.Thermal_Judgement_Beyond_Boundary, readFace().getJudgement());
        controller.setTempBoundary(30, 45, 42);
        // After setTempBoundary(30, 45, 42) the same 41.0 face is judged normal.
        assertEquals(ThermalConst.Thermal_Judgement_Normal, readFace().getJudgement());
        // Column 160 is one past the last, so the point is outside the frame.
        assertEquals(ThermalConst.Thermal_Judgement_Illegal_Temp, controller.readTemperatureAtPoint(160, 10).getJudgement());
    }

    @Test
    public void pointReadBeforeTheCameraLinksLeavesTheCameraUnlocked() throws Exception {
        UsbStubDevices.detach(camera);
        controller.onStart();
        try {
            // With no camera linked, the point read throws NullPointerException.
            controller.readTemperatureAtPoint(HOT_X, HOT_Y);
            fail("no camera is linked yet");
        } catch (NullPointerException expected) {
        }
        // A read from another thread must finish within 5 s, which shows the failed point read
        // left no lock held. The thread is a daemon, so a hang cannot keep the JVM alive.
        FutureTask<TemperatureResult> otherThread = new FutureTask<>(this::readFace);
        Thread thread = new Thread(otherThread);
        thread.setDaemon(true);
        thread.start();
        assertEquals(ThermalConst.Thermal_Judgement_Illegal_Temp, otherThread.get(5, TimeUnit.SECONDS).getJudgement());
    }

    @Test
    public void unitOffsetAndEmissivityChangeTheValueRead() {
        controller.onStart();
        TemperatureResult metric = readFace();

        controller.setTempOffset(0.5);
        TemperatureResult offset = readFace();
        // The offset is added to both raw and arm values; about 36.6 + 0.5 crosses into fever.
        assertEquals(metric.getRawTemperature() + 0.5, offset.getRawTemperature(), 1e-9);
        assertEquals(metric.getArmTemperature() + 0.5, offset.getArmTemperature(), 1e-9);
        assertEquals(ThermalConst.Thermal_Judgement_Fever, offset.getJudgement());

        controller.setTempOffset(0);
        controller.setUnitMode(ThermalConst.Thermal_Unit_US);
        TemperatureResult us = readFace();
        assertEquals(ThermalConst.Thermal_Unit_US, us.getUnitMode());
        // Fahrenheit is Celsius * 1.8 + 32, e.g. 36.5 becomes 97.7.
        assertEquals(metric.getRawTemperature() * 1.8 + 32, us.getRawTemperature(), 1e-9);

        controller.setUnitMode(ThermalConst.Thermal_Unit_Metric);
        controller.setEmissivity(0.9);
        // Emissivity 0.9 raises the arm value by more than half a degree.
        assertTrue(readFace().getArmTemperature() > metric.getArmTemperature() + 0.5);
    }

    @Test
    public void cameraFactsAreRead() throws Exception {
        controller.onStart();
        // Waits for a frame so that the camera's data has been read before its temperature is
        // asked.
        assertNotNull(nextFrame());
        assertEquals(30.0, controller.getInnerIRCameraTemp(), 1e-9);
        controller.setUnitMode(ThermalConst.Thermal_Unit_US);
        // The same 30.0 C read in US units: 30 * 1.8 + 32 = 86.0.
        assertEquals(86.0, controller.getInnerIRCameraTemp(), 1e-9);
        assertEquals(SERIAL, controller.getIRSerial());
        assertEquals(0x2711, controller.getSDKVersion());
    }

    private int flatFieldCorrections() {
        // Counts MagDevice log lines that mention FFC.
        return ShadowLog.getLogsForTag("MagDevice").stream().filter(l -> l.msg.contains("FFC")).toArray().length;
    }

    @Test
    public void distancesReachTheDelegateAndNoTargetTriggersFFC() throws Exception {
        controller.onStart();
        LinkedBlockingQueue<Float> distances = new LinkedBlockingQueue<>();
        controller.setNewDistanceDelegate(distances::add);

        // Two no-target reports each give -1 but only one flat field correction in all.
        ShadowTCMBoard.sendNoTarget();
        ShadowTCMBoard.sendNoTarget();
        ShadowTCMBoard.sendProximity(254);
        assertEquals(-1f, distances.poll(5, TimeUnit.SECONDS), 0);
        assertEquals(-1f, distances.poll(5, TimeUnit.SECONDS), 0);
        assertEquals(254f, distances.poll(5, TimeUnit.SECONDS), 1e-3);
        controller.setUnitMode(ThermalConst.Thermal_Unit_US);
        ShadowTCMBoard.sendProximity(254);
        // In US units 254 mm reads as 10, i.e. 254 / 25.4 inches.
        assertEquals(10f, distances.poll(5, TimeUnit.SECONDS), 1e-3);
        assertEquals(1, flatFieldCorrections());

        // trigger forces one more correction.
        controller.trigger();
        assertEquals(2, flatFieldCorrections());
    }

    @Test
    public void rotateMovesTheBoardMotor() {
        controller.onStart();
        controller.rotate(5);
        assertEquals(5, ShadowTCMBoard.getMotorPosition());
    }

    @Test
    public void firmwareUpdateReportsProgressAndInstalls() throws Exception {
        controller.onStart();
        assertEquals("1.0.0", controller.getTCMVersion());
        controller.setFirmwareData(TCMDevTest.firmware("2.0.0"));
        LinkedBlockingQueue<String> updates = new LinkedBlockingQueue<>();
        // The callback gets success and percent, joined here as "success:percent".
        controller.setUpdateCallback((isSuccess, percent) -> updates.add(isSuccess + ":" + percent));
        controller.startUpdate();

        List<String> got = new ArrayList<>();
        String update;
        // Collects updates until "true:100" arrives or a 10 s poll returns null, which ends the
        // loop too.
        while (!"true:100".equals(update = updates.poll(10, TimeUnit.SECONDS)) && update != null) {
            got.add(update);
        }
        assertEquals("true:100", update);
        // Steps before completion come as 1, 33, 66 and 99, in that order.
        assertEquals(List.of("true:1", "true:33", "true:66", "true:99"), got);
        assertEquals("2.0.0", ShadowTCMBoard.getVersion());
    }

    @Test
    public void savedFrameDecodesToTheSamePixels() throws Exception {
        controller.onStart();
        Bitmap frame = nextFrame();
        File file = File.createTempFile("frame", ".png");
        // saveImage returns true once the file is written.
        assertTrue(ImageSaver.saveImage(frame, file.getPath()));

        Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
        assertEquals(frame.getWidth(), decoded.getWidth());
        assertEquals(frame.getHeight(), decoded.getHeight());
        // A sample of pixels, every 7th row and 3rd column, must decode to the exact colours.
        for (int y = 0; y < frame.getHeight(); y += 7) {
            for (int x = 0; x < frame.getWidth(); x += 3) {
                assertEquals(frame.getPixel(x, y), decoded.getPixel(x, y));
            }
        }
        // A null bitmap is refused with false.
        assertFalse(ImageSaver.saveImage(null, file.getPath()));
    }
}
