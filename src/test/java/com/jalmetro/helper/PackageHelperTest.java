/*
 * Checks PackageHelper.getExplicitIntent against Robolectric's package manager. With one service
 * registered for the action, the result names that service and keeps the caller's extras. With
 * none registered, the result is null.
 */
package com.jalmetro.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageHelperTest {
    private static final String ACTION = "com.jalmetro.action.TCM";

    @Test
    public void matchingServiceMakesTheIntentExplicit() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.jalmetro.host", "com.jalmetro.host.TCMHostService");
        // Both the service and an intent filter for ACTION are registered, so the action resolves
        // to exactly that service.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION));

        Intent explicit = PackageHelper.getExplicitIntent(context, new Intent(ACTION).putExtra("k", 1));

        assertEquals(service, explicit.getComponent());
        // The extra "k" survives, so the result carries the original intent's contents.
        assertEquals(1, explicit.getIntExtra("k", 0));
    }

    @Test
    public void noMatchingServiceGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        // Each test runs on a fresh application, so no service matches here.
        assertNull(PackageHelper.getExplicitIntent(context, new Intent(ACTION)));
    }
}
