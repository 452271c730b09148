/*
 * Checks that ScannerConfig stores its flag, interval, header and footer and reads them back, and
 * what each getter returns before anything has been stored.
 */
package com.jalmetro.scanner;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerConfigTest {

    @Test
    public void savesAndReadsItsFourSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // All four values are set before any is read, so a getter that read another key would
        // fail.
        ScannerConfig.setScannerFlag(context, 5);
        ScannerConfig.setScannerInterval(context, 2500);
        ScannerConfig.setScannerHeader(context, "HEAD");
        ScannerConfig.setScannerFooter(context, "FOOT");

        assertEquals(5, ScannerConfig.getScannerFlag(context));
        assertEquals(2500, ScannerConfig.getScannerInterval(context));
        assertEquals("HEAD", ScannerConfig.getScannerHeader(context));
        assertEquals("FOOT", ScannerConfig.getScannerFooter(context));
    }

    @Test
    public void unsetSettingsReadAsDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // Each test runs on a fresh application, so these are the defaults: flag 0, interval 1000.
        assertEquals(0, ScannerConfig.getScannerFlag(context));
        assertEquals(1000, ScannerConfig.getScannerInterval(context));
        // A null context still gives an empty header rather than an exception.
        assertEquals("", ScannerConfig.getScannerHeader(null));
    }
}
