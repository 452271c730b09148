/*
 * Feeds frames built by FTDICommand.generateCommand to EloTCM_FTDI_Device.onHandleRecvData under
 * Robolectric, and checks the distances that its proximity devices report through the listener
 * setUp attaches. The cases cover routing a frame to its device, a frame split over two reads, a
 * corrupt frame followed by a good one, and the byte order of the frame index.
 */
package com.jalmetro.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalmetro.ftdi.FTDICommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FTDIFrameTest {
    private EloTCM_FTDI_Device tcm;
    private final List<Integer> distances = new ArrayList<>();

    @Before
    public void setUp() {
        tcm = new EloTCM_FTDI_Device();
        tcm.setContext(RuntimeEnvironment.getApplication());
        for (EloUsbDevice device : tcm.getDevices()) {
            device.setContext(RuntimeEnvironment.getApplication());
            if (device instanceof EloProximityDevice) {
                ((EloProximityDevice) device).setProximityEventListener(distances::add);
            }
        }
    }

    /**
     * The payload 1, 0x01, 0x2C carries 0x012C = 300 in its last two bytes, which is the one value
     * every test expects in distances.
     */
    private static byte[] proximityReport(int index) {
        return FTDICommand.generateCommand((byte) 2, (byte) 120, new byte[]{1, 0x01, 0x2C}, index);
    }

    @Test
    public void frameReachesTheDeviceThatClaimsItsCommand() {
        tcm.onHandleRecvData(proximityReport(7));
        assertEquals(Arrays.asList(300), distances);
    }

    @Test
    public void frameSplitOverTwoReadsIsHandledOnce() {
        byte[] frame = proximityReport(0x8065);
        // Five bytes stop mid-frame, so nothing may be reported yet; a single 300 after the second
        // half shows the halves were joined and handled once.
        tcm.onHandleRecvData(Arrays.copyOfRange(frame, 0, 5));
        assertEquals(0, distances.size());
        tcm.onHandleRecvData(Arrays.copyOfRange(frame, 5, frame.length));
        assertEquals(Arrays.asList(300), distances);
    }

    @Test
    public void frameWithBadChecksumIsDroppedAndTheNextIsRead() {
        byte[] bad = proximityReport(1);
        // Bumping the last byte spoils the first frame; a single 300 shows that it was dropped and
        // that the good frame behind it in the same read was still parsed.
        bad[bad.length - 1]++;
        byte[] good = proximityReport(2);
        byte[] both = Arrays.copyOf(bad, bad.length + good.length);
        System.arraycopy(good, 0, both, bad.length, good.length);
        tcm.onHandleRecvData(both);
        assertEquals(Arrays.asList(300), distances);
    }

    @Test
    public void frameIndexIsWrittenBigEndian() {
        // 0x8065 puts 0x80, a negative Java byte, in the high position, while 5 checks that a
        // small index keeps a zero high byte.
        byte[] frame = proximityReport(0x8065);
        assertArrayEquals(new byte[]{(byte) 0x80, 0x65},
                Arrays.copyOfRange(frame, FTDICommand.FTDI_FRAME_INDEX, FTDICommand.FTDI_FRAME_INDEX + 2));
        frame = proximityReport(5);
        assertArrayEquals(new byte[]{0, 5},
                Arrays.copyOfRange(frame, FTDICommand.FTDI_FRAME_INDEX, FTDICommand.FTDI_FRAME_INDEX + 2));
    }
}
