/*
 * Each time the activity is created it first asks for the notification permission on Android 13
 * and later, then passes the launch intent's server_url extra (null on a plain launch) to
 * startMonitoring.
 */
package com.alsafen.signals;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * Launcher and the notifications' tap target: asks for the notification permission and starts
 * monitoring, pointed at the server_url extra when one is given.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TIRAMISU is API 33, the first release that needs POST_NOTIFICATIONS at runtime. Request
        // code 1 is never read here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // The tests show that without a saved token this queues no service start.
        SignalMonitoringService.startMonitoring(this, getIntent().getStringExtra(SignalMonitoringService.EXTRA_SERVER_URL));
    }
}
