/*
 * Runs the library end to end on Robolectric. It attaches a permitted TCM board and an IR camera
 * through UsbStubDevices and paints a 160x120 scene into MagDevice. A ThermalController is then
 * started, reads the face rectangle, forwards one proximity report to a delegate and asks the
 * board version before it is stopped. Last, a TCMDev is opened on its own and sets the light green
 * through its service, which is then checked against the light ShadowTCMBoard records.
 */
import android.content.Context;
import android.graphics.Rect;

import com.jalmetro.constants.PeripheralConstants;
import com.jalmetro.libtcm.TCMDev;
import com.jalmetro.stubs.ShadowTCMBoard;
import com.jalmetro.stubs.UsbStubDevices;
import com.jalmetro.thermallib.TemperatureResult;
import com.jalmetro.thermallib.ThermalController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.com.magnity.coresdk.MagDevice;

/**
 * The library as an app uses it, on Robolectric as the Android host, with the camera and TCM board
 * stand-ins of stubs/ attached. Run it with: mvn -q test -Dtest=ThermalExample
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // true attaches the board with USB permission granted; the camera is attached with the
        // serial the controller later reports.
        UsbStubDevices.attachBoard(true);
        UsbStubDevices.attachCamera("IR-0001");

        // A 25 C room and a 36.5 C face in columns 60..99, rows 40..79 counted from the top, at
        // 36.8 C on its forehead; the camera counts its rows from the bottom.
        Rect face = new Rect(60, 40, 99, 79);
        // Row-major buffer, 160 columns by 120 rows, in the camera's bottom-up row order.
        int[] scene = new int[160 * 120];
        for (int row = 0; row < 120; row++) {
            for (int x = 0; x < 160; x++) {
                // Row 0 (top) is written to index 119*160, the camera's last row. Rect.contains
                // excludes right and bottom, so the painted face covers columns 60..98 and rows
                // 40..78.
                scene[(119 - row) * 160 + x] = face.contains(x, row) ? 36500 : 25000;
            }
        }
        // Top-down row 50, column 80 lands at index 69*160+80 = 11120.
        scene[(119 - 50) * 160 + 80] = 36800;
        // The second value is the camera's inner temperature in thousandths of a degree; the tests
        // read it back as 30.0 C.
        MagDevice.setScene(scene, 30000);

        ThermalController controller = new ThermalController(context);
        controller.onStart();
        System.out.println("isWorking: " + controller.isWorking());
        TemperatureResult result = controller.readTemperatureInRect(face);
        System.out.printf("face: %.2f C, judgement %d%n", result.getArmTemperature(), result.getJudgement());
        LinkedBlockingQueue<Float> distances = new LinkedBlockingQueue<>();
        // Distances arrive on another thread, so they are queued and polled with a timeout.
        controller.setNewDistanceDelegate(distances::add);
        ShadowTCMBoard.sendProximity(450);
        // Prints null if no report arrives within 5 s; in metric units a 450 report reads as
        // 450.0.
        System.out.println("distance: " + distances.poll(5, TimeUnit.SECONDS) + " mm");
        System.out.println("TCM version: " + controller.getTCMVersion());
        controller.onStop();

        // A separate TCMDev opens the board again after the controller has stopped.
        TCMDev dev = new TCMDev(context);
        dev.open();
        // true only when the board answers the light command with a success byte.
        boolean green = dev.getService().setLight(PeripheralConstants.Light.STATUS_ON_GREEN);
        System.out.println("light green: " + green + ", the board shows " + ShadowTCMBoard.getLight());
        dev.close();
    }
}
