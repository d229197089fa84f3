/*
 * Checks under Robolectric that every launch of MainActivity requests the notification permission,
 * and that it starts SignalMonitoringService only once an auth token has been saved. The test also
 * checks that the server_url extra reaches the service's start intent.
 */
package com.alsafen.signals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fully sets up the activity with a fixed server URL and asserts the permission request. It
     * returns the service start that the launch queued, or null when none was queued.
     */
    private Intent launch() {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(SignalMonitoringService.EXTRA_SERVER_URL, "http://127.0.0.1:9/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void launchWithTokenStartsServiceWithUrl_withoutTokenNothing() {
        // A fresh test application has no saved token, so the first launch queues nothing.
        assertNull(launch());

        // The token is saved with spaces around it. The service test's "Bearer tok" header shows
        // they are trimmed.
        SignalMonitoringService.setAuthToken(app, " tok ");
        Intent started = launch();
        assertEquals(SignalMonitoringService.class.getName(), started.getComponent().getClassName());
        // The start request carries ACTION_START and passes the launch URL through unchanged.
        assertEquals(SignalMonitoringService.ACTION_START, started.getAction());
        assertEquals("http://127.0.0.1:9/", started.getStringExtra(SignalMonitoringService.EXTRA_SERVER_URL));
    }
}
