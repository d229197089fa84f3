/*
 * Acts as Android's service host by polling the shadow application's start and stop queues every
 * 200 ms until the deadline. One ServiceController is kept across passes. The first start request
 * creates the service, later ones reach it as further start commands, and a stop destroys it so
 * that the next start builds a fresh one. Active notifications are compared against the last ones
 * seen per id, so each one is printed only when it first appears or is replaced.
 */
package com.alsafen.signals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app under Robolectric, its host here (not part of the test run):
 * mvn -q test -Dtest=RunApp -Dserver=http://127.0.0.1:PORT -Dtoken=TOKEN -Dseconds=N
 * It saves the token as sign-in would, launches MainActivity with the server_url extra, then does
 * Android's part for the service: starts it on each start request, destroys it on a stop request,
 * and prints each notification that the app posts, for N seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication android = shadowOf(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without -Dtoken this passes null, and MainActivity's start is then expected to queue
        // nothing.
        SignalMonitoringService.setAuthToken(app, System.getProperty("token"));
        Intent launch = new Intent(app, MainActivity.class)
                .putExtra(SignalMonitoringService.EXTRA_SERVER_URL, System.getProperty("server"));
        Robolectric.buildActivity(MainActivity.class, launch).setup();

        ServiceController<SignalMonitoringService> service = null;
        Map<Integer, Notification> shown = new HashMap<>();
        // The seconds property defaults to 60. For example, -Dseconds=5 sets the end 5000 ms from
        // now.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end) {
            Intent start;
            // This drains every queued start so that none waits for the next pass. An update
            // request from the app also arrives here as a start.
            while ((start = android.getNextStartedService()) != null) {
                // The service is created only when none is alive, just as Android creates it once
                // and then sends further commands to it.
                if (service == null) service = Robolectric.buildService(SignalMonitoringService.class, start).create();
                // Each command uses flags 0 and start id 1.
                service.withIntent(start).startCommand(0, 1);
                System.out.println("started: " + start.getAction() + " " + start.getStringExtra(SignalMonitoringService.EXTRA_SERVER_URL));
            }
            // Only one stop is taken per pass. A stop that arrives while no service exists is
            // consumed and ignored.
            if (android.getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
                System.out.println("stopped");
            }
            for (StatusBarNotification posted : nm.getActiveNotifications()) {
                int id = posted.getId();
                Notification n = posted.getNotification();
                // put returns the previous Notification for this id. Comparing by reference prints
                // a notification the first time and again whenever a different object is posted
                // under the same id.
                if (shown.put(id, n) != n) {
                    System.out.println("notification " + id + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(200);
        }
        // Destroying the service lets its worker end before the test run closes.
        if (service != null) service.destroy();
    }
}
