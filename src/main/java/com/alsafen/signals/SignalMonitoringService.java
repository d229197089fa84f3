/*
 * Polls a server for football alerts on a background thread and posts a notification for each new,
 * recent alert whose league the user has not blocked. Static helpers need no service instance;
 * they read and write the same preferences file the service uses for the auth token, device ID,
 * server URL, blocked leagues and seen-alert registry. startMonitoring and updateServerUrl send an
 * intent, and onStartCommand stores any URL it carries. On the first start command, onStartCommand
 * posts the foreground notification and launches one worker thread that calls pollAlerts and then
 * checkSubscriptionExpiry, sleeping 12 seconds after each round. The worker stops when onDestroy
 * clears isRunning and interrupts it, and a missing token or an HTTP 401 or 402 from either
 * endpoint calls stopMonitoring.
 */
package com.alsafen.signals;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that periodically polls the server for new signals
 * and posts notifications for them.
 */
public class SignalMonitoringService extends Service {

    private static final String TAG = "FootySignalService";
    /**
     * onStartCommand never reads the intent action, so both actions are handled the same way and
     * only EXTRA_SERVER_URL changes behaviour.
     */
    public static final String ACTION_START = "com.alsafen.signals.START";
    public static final String ACTION_UPDATE_URL = "com.alsafen.signals.UPDATE_URL";
    public static final String EXTRA_SERVER_URL = "server_url";

    /**
     * The service channel is silent and only carries the foreground notification; signal alerts
     * and subscription warnings both use the signals channel.
     */
    private static final String CHANNEL_SERVICE_ID = "footy_service_channel";
    private static final String CHANNEL_SIGNALS_ID = "footy_signals";

    /**
     * One preferences file shared by the static helpers, which can run in any component, and by
     * the running service.
     */
    private static final String PREFS_NAME = "footy_signal_prefs";
    private static final String PREF_SAVED_URL = "saved_server_url";
    private static final String PREF_AUTH_TOKEN = "auth_token";
    private static final String PREF_DEVICE_ID = "device_id";
    /**
     * Epoch seconds taken just before the last poll that returned HTTP 200; it feeds the since
     * parameter of the next request.
     */
    private static final String PREF_LAST_POLL_TS = "last_poll_ts";
    /**
     * Older seen-ID string set; handleIncomingAlerts folds it into the JSON registry and then
     * deletes the key.
     */
    private static final String PREF_SEEN_ALERTS = "seen_alert_ids";
    /**
     * JSON object that maps each alert ID to the epoch second it was first seen; entries older
     * than 24 h are pruned.
     */
    private static final String PREF_SEEN_ALERTS_JSON = "seen_alerts_timestamps_json";
    /**
     * Stored as trimmed, lower-cased league names so isLeagueBlacklisted can compare
     * case-insensitively.
     */
    private static final String PREF_BLACKLIST_LEAGUES = "blacklist_leagues";
    /**
     * Only the field's initial value; onCreate replaces currentServerUrl with the saved or
     * flavor-based URL before the worker starts.
     */
    private static final String DEFAULT_URL = "https://footy-tunnel.example";
    /**
     * Holds "1h", "24h" or "48h", the last subscription stage a warning was posted for.
     */
    private static final String PREF_LAST_NOTIFIED_SUB_STAGE = "last_notified_sub_stage";

    /**
     * The same ID is cancelled in stopMonitoring, so both places must stay in step.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1001;

    /**
     * Set true by every start command and false by stopMonitoring; startMonitoring reads it to
     * skip a redundant start. It is volatile because stopMonitoring can run on the worker thread.
     */
    public static volatile boolean isServiceActive = false;

    /**
     * Written on the main thread in onStartCommand and onDestroy and read by the worker loop,
     * hence volatile.
     */
    private volatile boolean isRunning = false;
    private Thread workerThread = null;
    private String currentServerUrl = DEFAULT_URL;
    /**
     * While true, the next batch only seeds the seen registry without notifying, and the request
     * asks for the latest 50 instead of using since.
     */
    private boolean isFirstPoll = true;
    /**
     * Milliseconds; 0 makes the first worker iteration check the subscription at once.
     */
    private long lastSubCheckTimestamp = 0;

    /**
     * Syncs user's personal blocked leagues list to native SharedPreferences.
     */
    public static void setBlacklistedLeagues(Context context, String leaguesJsonStr) {
        // Null input leaves the stored set untouched, and malformed JSON is caught below with the
        // same result.
        if (context == null || leaguesJsonStr == null) return;
        try {
            JSONArray arr = new JSONArray(leaguesJsonStr);
            Set<String> set = new HashSet<>();
            for (int i = 0; i < arr.length(); i++) {
                String league = arr.optString(i);
                if (league != null && !league.trim().isEmpty()) {
                    // Normalizing before insertion collapses duplicates: ["  Premier League ",
                    // "premier league"] stores the single entry "premier league".
                    set.add(league.trim().toLowerCase());
                }
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The whole set is replaced; passing "[]" stores an empty set, which
            // isLeagueBlacklisted treats as nothing blocked.
            prefs.edit().putStringSet(PREF_BLACKLIST_LEAGUES, set).apply();
            Log.i(TAG, "setBlacklistedLeagues: saved " + set.size() + " leagues");
        } catch (Exception e) {
            Log.e(TAG, "setBlacklistedLeagues error: " + e.getMessage());
        }
    }

    /**
     * Checks if a league name or match name matches any of the user's blacklisted leagues.
     */
    public static boolean isLeagueBlacklisted(Context context, String leagueName) {
        // A blank league name never matches, so alerts without a league are never filtered.
        if (context == null || leagueName == null || leagueName.trim().isEmpty()) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> blacklist = prefs.getStringSet(PREF_BLACKLIST_LEAGUES, null);
        if (blacklist == null || blacklist.isEmpty()) return false;

        String lowerLeague = leagueName.trim().toLowerCase();
        // An exact match returns early; the loop below is only needed for partial names.
        if (blacklist.contains(lowerLeague)) return true;
        // Substring matching (e.g. matching "Уругвай" inside "Уругвай. Примера")
        for (String blocked : blacklist) {
            // Matching runs both ways: a blocked "cup" hides "world cup qualifiers", and a short
            // alert league "cup" is hidden by a blocked "world cup".
            if (lowerLeague.contains(blocked) || blocked.contains(lowerLeague)) {
                return true;
            }
        }
        return false;
    }

    public static String getAuthToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(PREF_AUTH_TOKEN, "");
        // A missing token comes back as an empty string, which every caller treats as signed out.
        return token != null ? token.trim() : "";
    }

    public static void setAuthToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A null token is stored as "", so clearing it signs the user out for getAuthToken and
        // startMonitoring.
        prefs.edit().putString(PREF_AUTH_TOKEN, token != null ? token.trim() : "").apply();
    }

    public static String getOrCreateDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(PREF_DEVICE_ID, "");
        // A cached ID is reused unless it is blank or starts with "temp_", in which case a new one
        // is derived and overwrites it.
        if (deviceId != null && !deviceId.trim().isEmpty() && !deviceId.startsWith("temp_")) {
            return deviceId.trim();
        }
        // Derive a stable device ID from ANDROID_ID
        try {
            String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null, blank or one specific ANDROID_ID value is not hashed, and the random
            // fallback below is used instead.
            if (androidId != null && !androidId.trim().isEmpty() && !"9774d56d682e549c".equals(androidId.trim())) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Hashing a fixed prefix plus ANDROID_ID gives the same ID after app data is
                // cleared, as long as ANDROID_ID stays the same.
                byte[] hash = digest.digest(("footy_device_" + androidId.trim()).getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder("dev_");
                // The first 10 hash bytes become 20 hex digits, so the ID is "dev_" plus 20
                // characters, 24 in all.
                for (int i = 0; i < 10; i++) {
                    sb.append(String.format("%02x", hash[i]));
                }
                String stableId = sb.toString();
                prefs.edit().putString(PREF_DEVICE_ID, stableId).apply();
                return stableId;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to derive device ID from ANDROID_ID: " + e.getMessage());
        }
        // Fallback: generate random UUID-based ID (stable for this install only)
        String randomId = "dev_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        prefs.edit().putString(PREF_DEVICE_ID, randomId).apply();
        return randomId;
    }

    public static void startMonitoring(Context context, String serverUrl) {
        // Only allow starting the service if the user has an active auth token
        String token = getAuthToken(context);
        // Without a token the service is never started, and it would stop itself anyway on the
        // first poll.
        if (token.isEmpty()) {
            Log.i(TAG, "startMonitoring skipped: user is not authenticated (no token)");
            return;
        }
        // If service is already active and no new URL is passed, skip redundant start request
        if (isServiceActive && (serverUrl == null || serverUrl.trim().isEmpty())) {
            Log.i(TAG, "startMonitoring skipped: service is already running");
            return;
        }
        Intent intent = new Intent(context, SignalMonitoringService.class);
        intent.setAction(ACTION_START);
        if (serverUrl != null && !serverUrl.trim().isEmpty()) {
            intent.putExtra(EXTRA_SERVER_URL, serverUrl.trim());
        }
        try {
            // From Android O on, a service started in the background must be started as a
            // foreground service; onStartCommand calls startForeground on its first run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "startMonitoring error: " + e.getMessage());
        }
    }

    public static void stopMonitoring(Context context) {
        try {
            // Stop foreground status and dismiss foreground notification
            isServiceActive = false;
            Intent intent = new Intent(context, SignalMonitoringService.class);
            // stopService leads to onDestroy, which clears isRunning and interrupts the worker.
            context.stopService(intent);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // The foreground notification is cancelled explicitly as well.
                nm.cancel(FOREGROUND_NOTIFICATION_ID);
            }
            Log.i(TAG, "stopMonitoring executed: service stopped and notification cancelled");
        } catch (Exception e) {
            Log.w(TAG, "stopMonitoring error: " + e.getMessage());
        }
    }

    public static void updateServerUrl(Context context, String serverUrl) {
        // A blank URL does nothing; unlike startMonitoring, there is no token check here, and the
        // first poll stops a signed-out service.
        if (serverUrl == null || serverUrl.trim().isEmpty()) return;
        Intent intent = new Intent(context, SignalMonitoringService.class);
        intent.setAction(ACTION_UPDATE_URL);
        intent.putExtra(EXTRA_SERVER_URL, serverUrl.trim());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "updateServerUrl error: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before startForegroundNotification posts to the service channel.
        createNotificationChannels();
        // Load the saved URL, falling back to the flavor's base server
        boolean isDevFlavor = getPackageName().endsWith(".dev");
        String baseServerUrl = isDevFlavor ? "https://dev.footy-backend.example" : "https://footy-backend.example";
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A saved URL wins over the flavor's base URL, but the checks below coerce it so a dev
        // build never keeps a production URL and a non-dev build never keeps the dev host or one
        // fixed address.
        currentServerUrl = prefs.getString(PREF_SAVED_URL, baseServerUrl);
        // For example, a dev build whose saved URL is the production host gets the dev base URL,
        // and the correction is saved for later runs.
        if (isDevFlavor && currentServerUrl.contains("footy-backend.example") && !currentServerUrl.contains("dev.footy-backend.example")) {
            currentServerUrl = "https://dev.footy-backend.example";
            prefs.edit().putString(PREF_SAVED_URL, currentServerUrl).apply();
        } else if (!isDevFlavor && (currentServerUrl.contains("dev.footy-backend.example") || currentServerUrl.contains("203.0.113.71"))) {
            currentServerUrl = "https://footy-backend.example";
            prefs.edit().putString(PREF_SAVED_URL, currentServerUrl).apply();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on every command, including restarts with a null intent.
        isServiceActive = true;
        if (intent != null) {
            String extraUrl = intent.getStringExtra(EXTRA_SERVER_URL);
            if (extraUrl != null && !extraUrl.trim().isEmpty()) {
                boolean isDevFlavor = getPackageName().endsWith(".dev");
                String cleanUrl = extraUrl.trim().replaceAll("/+$", "");
                // Same flavor coercion as onCreate, so URLs passed in at runtime follow the same
                // rule as saved ones.
                if (isDevFlavor && cleanUrl.contains("footy-backend.example") && !cleanUrl.contains("dev.footy-backend.example")) {
                    cleanUrl = "https://dev.footy-backend.example";
                } else if (!isDevFlavor && (cleanUrl.contains("dev.footy-backend.example") || cleanUrl.contains("203.0.113.71"))) {
                    cleanUrl = "https://footy-backend.example";
                }
                // The worker builds each request from this field, so the new server is used from
                // the next poll on.
                currentServerUrl = cleanUrl;
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                prefs.edit().putString(PREF_SAVED_URL, currentServerUrl).apply();
            }
        }

        // The guard keeps one worker thread and one startForeground call per service instance,
        // however many start intents arrive.
        if (!isRunning) {
            startForegroundNotification();
            isRunning = true;
            startWorker();
        }

        // START_STICKY asks the system to recreate the service after killing it; the restart comes
        // with a null intent, and onCreate has already reloaded the saved URL.
        return START_STICKY;
    }

    private void createNotificationChannels() {
        // Channels exist only from Android O on; on older versions NotificationCompat ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // 1. Service Foreground Channel (Silent)
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_SERVICE_ID,
                    "Фоновый мониторинг",
                    NotificationManager.IMPORTANCE_NONE
            );
            serviceChannel.setDescription("Служба отслеживания футбольных сигналов в реальном времени");
            serviceChannel.setShowBadge(false);
            // Creating a channel that already exists does not override settings the user has
            // changed for it.
            nm.createNotificationChannel(serviceChannel);

            // 2. Signals Alert Channel (High Importance, Lights, Vibration)
            NotificationChannel signalChannel = new NotificationChannel(
                    CHANNEL_SIGNALS_ID,
                    "Футбольные сигналы",
                    NotificationManager.IMPORTANCE_HIGH
            );
            signalChannel.setDescription("Оповещения о новых сигналах и ставках на футбол");
            signalChannel.enableLights(true);
            signalChannel.setLightColor(Color.parseColor("#10B981")); // Green
            signalChannel.enableVibration(true);
            // The pattern alternates off and on milliseconds: no delay, buzz 250, pause 150, buzz
            // 250, pause 150, buzz 350.
            signalChannel.setVibrationPattern(new long[]{0, 250, 150, 250, 150, 350});
            signalChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(signalChannel);
        }
    }

    private void startForegroundNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Tapping the persistent notification opens MainActivity; SINGLE_TOP reuses a top instance
        // instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());

        Notification serviceNotification = new NotificationCompat.Builder(this, CHANNEL_SERVICE_ID)
                .setContentTitle(appName != null ? appName : "AlsaFen")
                .setContentText("Мониторинг live-сигналов активен")
                .setSmallIcon(R.drawable.ic_stat_soccer_ball)
                .setColor(Color.parseColor("#10B981"))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

        try {
            // From Q on, the data-sync type is passed together with the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(FOREGROUND_NOTIFICATION_ID, serviceNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FOREGROUND_NOTIFICATION_ID, serviceNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(FOREGROUND_NOTIFICATION_ID, serviceNotification);
            }
            // Below Android 13, cancel the persistent foreground notification tray entry.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(FOREGROUND_NOTIFICATION_ID);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "startForeground error: " + e.getMessage());
            // Retry without a foreground service type
            startForeground(FOREGROUND_NOTIFICATION_ID, serviceNotification);
        }
    }

    private void startWorker() {
        // Each iteration polls alerts and then the subscription; any Throwable is caught, so one
        // bad response or parse error does not end the loop.
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Background signal monitoring worker started. Server: " + currentServerUrl);
                // The sleep comes after the requests, so the real period is 12 s plus request
                // time, up to 10 s per request with the 5 s connect and read timeouts.
                long pollIntervalMs = 12000; // 12 seconds delay between checks

                while (isRunning) {
                    try {
                        pollAlerts();
                        checkSubscriptionExpiry();
                    } catch (Throwable e) {
                        Log.w(TAG, "pollAlerts error: " + e.getMessage());
                    }

                    try {
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e) {
                        // onDestroy interrupts the thread; this break ends the loop at once
                        // instead of waiting for the next isRunning check.
                        break;
                    }
                }
                Log.i(TAG, "Background signal monitoring worker stopped.");
            }
        });
        // A daemon thread does not keep the process alive on its own.
        workerThread.setDaemon(true);
        workerThread.start();
    }

    private void pollAlerts() {
        String token = getAuthToken(this);
        // This runs on the worker thread, so stopMonitoring stops the service from outside the
        // main thread.
        if (token == null || token.trim().isEmpty()) {
            // No auth token — stop monitoring entirely
            stopMonitoring(this);
            return;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastPollTs = prefs.getLong(PREF_LAST_POLL_TS, 0);
        // Seconds, to match the server's since parameter and the alerts' timestamp field.
        long currentTs = System.currentTimeMillis() / 1000;

        HttpURLConnection conn = null;
        try {
            String urlStr = currentServerUrl.replaceAll("/+$", "") + "/api/alerts";
            // After the first poll, the request asks for alerts since 30 s before the last poll:
            // lastPollTs 1000 gives since=970. Repeats caused by the overlap are dropped by the
            // seen registry.
            if (!isFirstPoll && lastPollTs != 0) {
                // Look back 30 extra seconds
                long sinceTs = lastPollTs - 30;
                // Keeps since from going negative for very small stored timestamps.
                if (sinceTs < 0) sinceTs = 0;
                urlStr += "?since=" + sinceTs;
            } else {
                // On the first poll, or with no saved timestamp, it fetches the latest 50 alerts,
                // and these only seed the registry.
                urlStr += "?limit=50";
            }

            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "AlsaFen-Android/1.213");
            conn.setRequestProperty("Accept", "application/json");
            // Android's HttpURLConnection decompresses transparently only when the caller did not
            // set Accept-Encoding itself, so gzip is handled by hand at the check below.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Authorization", "Bearer " + token);

            int responseCode = conn.getResponseCode();
            // 401 and 402 stop monitoring; other non-200 codes fall through without parsing.
            if (responseCode == 401 || responseCode == 402) {
                // Unauthorized or subscription expired — stop service
                Log.w(TAG, "pollAlerts received HTTP " + responseCode + ", stopping background monitoring");
                stopMonitoring(this);
                return;
            }

            // On any other code the last-poll timestamp is left unchanged, so the next request
            // repeats the same since window.
            if (responseCode == 200) {
                String contentEncoding = conn.getContentEncoding();
                InputStream inputStream = conn.getInputStream();
                if ("gzip".equalsIgnoreCase(contentEncoding)) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder responseStr = new StringBuilder();
                String line;
                // readLine drops line breaks, which does not matter for JSON.
                while ((line = reader.readLine()) != null) {
                    responseStr.append(line);
                }
                reader.close();

                // The body must be a top-level JSON array; an object or bad JSON throws, is logged
                // below, and the timestamp is not advanced.
                JSONArray alertsArray = new JSONArray(responseStr.toString());
                handleIncomingAlerts(alertsArray);

                // Store the time taken right before this request
                prefs.edit().putLong(PREF_LAST_POLL_TS, currentTs).apply();
            }
        } catch (Exception e) {
            Log.w(TAG, "pollAlerts error: " + e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Called only from pollAlerts on the worker thread; it reads and rewrites the registry in one
     * pass.
     */
    private synchronized void handleIncomingAlerts(JSONArray alertsArray) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 1. Read or initialize our timestamp-based de-duped registry
        String registryJsonStr = prefs.getString(PREF_SEEN_ALERTS_JSON, "{}");
        JSONObject registry;
        try {
            registry = new JSONObject(registryJsonStr);
        } catch (Exception e) {
            // A corrupt registry starts empty, so every alert in this batch looks new and may
            // notify again if it is recent enough.
            registry = new JSONObject();
        }

        // 2. Migrate and clear the old seen-IDs set if it exists
        Set<String> oldSeen = prefs.getStringSet(PREF_SEEN_ALERTS, null);
        // IDs in the old set have no first-seen time. They are stamped with the migration time, so
        // they expire 24 h later like any other entry. The registry is saved and the old key
        // removed in one edit, so this migration runs only once and loses no ID.
        if (oldSeen != null && !oldSeen.isEmpty()) {
            long now = System.currentTimeMillis() / 1000;
            for (String id : oldSeen) {
                if (!registry.has(id)) {
                    try { registry.put(id, now); } catch (Exception ignored) {}
                }
            }
            prefs.edit().putString(PREF_SEEN_ALERTS_JSON, registry.toString()).remove(PREF_SEEN_ALERTS).apply();
        }

        // Seconds, compared with each alert's timestamp and stored as its first-seen time.
        long currentTs = System.currentTimeMillis() / 1000;
        boolean changed = false;

        for (int i = 0; i < alertsArray.length(); i++) {
            JSONObject alert = alertsArray.optJSONObject(i);
            // Entries that are not objects or have no ID are skipped without being registered.
            if (alert == null) continue;

            String alertId = alert.optString("id", "");
            if (alertId.isEmpty()) continue;

            String leagueName = alert.optString("league", "");
            boolean isBroadcast = "broadcast".equalsIgnoreCase(alert.optString("strategy_id"));
            // Broadcast alerts bypass the user's league blacklist.
            boolean isBlacklisted = !isBroadcast && isLeagueBlacklisted(this, leagueName);

            // Check how old this alert is
            long alertTs = alert.optLong("timestamp", 0);
            // A missing or zero timestamp yields age 999999, so such an alert is registered but
            // never notified. An alert stamped 120 s ago has age 120 and qualifies.
            long alertAgeSeconds = (alertTs > 0) ? (currentTs - alertTs) : 999999;

            // Alerts are registered even when blocked or too old, so they can never notify on a
            // later poll.
            if (!registry.has(alertId)) {
                try {
                    registry.put(alertId, currentTs);
                    changed = true;
                } catch (Exception ignored) {}

                // Notify only if:
                // 1. NOT the initial synchronization poll on startup
                // 2. Younger than 5 minutes (300 seconds)
                // 3. League is not in user's personal blacklist
                if (!isFirstPoll && alertAgeSeconds < 300 && !isBlacklisted) {
                    showSignalNotification(alert);
                }
            }
        }

        // After processing first batch of alerts, we are no longer in the first poll startup phase
        isFirstPoll = false;

        // Pruning runs only when this batch added new IDs.
        if (changed) {
            // Prune alerts older than 24 hours from the registry
            Iterator<String> keys = registry.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                long ts = registry.optLong(key, 0);
                // Stored times are first-seen times: an entry seen 90000 s ago exceeds 86400 and
                // is removed. A key whose value cannot be read as a number counts as 0 and is
                // removed as well.
                if (currentTs - ts > 86400) {
                    keys.remove();
                }
            }
            // Save updated registry
            prefs.edit().putString(PREF_SEEN_ALERTS_JSON, registry.toString()).apply();
        }
    }

    private void showSignalNotification(JSONObject alert) {
        try {
            String strategyId = alert.optString("strategy_id");
            boolean isBroadcast = "broadcast".equalsIgnoreCase(strategyId);

            String strategyName = alert.optString("strategy_name", "Стратегия");
            String matchName = alert.optString("match_name", "Футбольный матч");
            int minute = alert.optInt("minute", 0);

            String title;
            String bodyText;

            // Broadcasts show the strategy name and match name as they are; other alerts get a
            // signal prefix and strategy details.
            if (isBroadcast) {
                title = strategyName;
                bodyText = matchName;
            } else {
                title = "⚽ СИГНАЛ: " + strategyName;
                // For strategy "X", match "A – B" and minute 67, the body is "A – B (67') •
                // Стратегия: X"; a minute of 0 or a missing minute drops the bracket.
                bodyText = matchName + (minute > 0 ? " (" + minute + "')" : "") + " • Стратегия: " + strategyName;
            }

            // Waking up screen for 3 seconds
            wakeScreen();

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The alert ID goes with the intent so MainActivity can tell which alert was tapped.
            intent.putExtra("from_alert_id", alert.optString("id"));

            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            // A request code that changes with the clock keeps each alert's PendingIntent
            // separate, so FLAG_UPDATE_CURRENT does not replace an earlier alert's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() % 1000000), intent, flags);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            int color = Color.parseColor(isBroadcast ? "#F59E0B" : "#10B981");

            // From Android O on, the channel's settings decide sound, vibration and importance;
            // the builder's sound, vibration and priority apply on older versions.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_SIGNALS_ID)
                    .setSmallIcon(R.drawable.ic_stat_soccer_ball)
                    .setContentTitle(title)
                    .setContentText(bodyText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyText))
                    .setColor(color)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[]{0, 300, 150, 300, 150, 450})
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(pendingIntent);

            // Load the colored large icon (ic_notification_large) or fall back to the launcher icon.
            Bitmap largeIcon = getNotificationLargeIcon();
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Generate unique notification ID from the alert ID, so multiple alerts can coexist simultaneously in tray
                String alertId = alert.optString("id", "");
                // Deriving the ID from the alert ID lets different alerts show side by side, while
                // the same ID posted again replaces its entry.
                int notificationId = Math.abs(alertId.hashCode());
                // A zero hash is mapped to 1002, away from 0 and from the foreground ID 1001.
                if (notificationId == 0) notificationId = 1002;

                nm.notify(notificationId, builder.build());
                Log.i(TAG, "Signal notification posted successfully (id=" + notificationId + "): " + title + " | " + bodyText);
            }
        } catch (Exception e) {
            Log.e(TAG, "showSignalNotification error: " + e.getMessage());
        }
    }

    private Bitmap getNotificationLargeIcon() {
        try {
            // Use the colored notification large icon if the drawable exists
            int largeResId = getResources().getIdentifier("ic_notification_large", "drawable", getPackageName());
            if (largeResId != 0) {
                // decodeResource returns null for resources it cannot decode as a bitmap, such as
                // vector XML, which also falls through to the app icon.
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), largeResId);
                if (bmp != null) return bmp;
            }
            // Fallback to rendering the application icon
            Drawable appIcon = getPackageManager().getApplicationIcon(getPackageName());
            if (appIcon != null) {
                return drawableToBitmap(appIcon);
            }
        } catch (Exception e) {
            Log.w(TAG, "getNotificationLargeIcon error: " + e.getMessage());
        }
        return null;
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // A bitmap-backed drawable is returned as is, without drawing a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, for example a plain color, and get a 192×192
        // canvas instead.
        if (width <= 0) width = 192;
        if (height <= 0) height = 192;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before drawing, or the drawable draws with empty bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void wakeScreen() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Turn the screen on brightly when the lock is acquired
                int flag = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(flag, "alsafen:signal_wake");
                // acquire with a timeout releases the lock automatically after 3000 ms, so no
                // release call is needed.
                wakeLock.acquire(3000); // Keep screen on for 3 seconds to let user notice the alert
            }
        } catch (Exception e) {
            // Silently ignored
        }
    }

    private void checkSubscriptionExpiry() {
        long nowMs = System.currentTimeMillis();
        // Check every 2 minutes (120,000 ms)
        if (nowMs - lastSubCheckTimestamp < 120000) {
            return;
        }
        // The timestamp is updated before the request, so a failed check also waits the full two
        // minutes.
        lastSubCheckTimestamp = nowMs;

        String token = getAuthToken(this);
        if (token == null || token.trim().isEmpty()) return;

        HttpURLConnection conn = null;
        try {
            String urlStr = currentServerUrl.replaceAll("/+$", "") + "/api/subscription";
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "AlsaFen-Android/1.252");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);

            int responseCode = conn.getResponseCode();
            // Same handling as pollAlerts: an expired or rejected token stops the service.
            if (responseCode == 401 || responseCode == 402) {
                stopMonitoring(this);
                return;
            }

            if (responseCode == 200) {
                // Gzip is not requested here, so the body is read as plain UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder responseStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseStr.append(line);
                }
                reader.close();

                JSONObject statusObj = new JSONObject(responseStr.toString());
                double expiresAt = statusObj.optDouble("expires_at", 0);
                // expires_at is read as epoch seconds; a missing, zero or negative value does
                // nothing.
                if (expiresAt > 0) {
                    handleSubscriptionStage(expiresAt);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "checkSubscriptionExpiry error: " + e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {}
            }
        }
    }

    private void handleSubscriptionStage(double expiresAt) {
        // Fractional seconds keep the comparison exact at window edges.
        double nowSec = System.currentTimeMillis() / 1000.0;
        double diff = expiresAt - nowSec;
        String stage = "";
        String title = "";
        String bodyText = "";

        // The windows are (0, 3600] for 1h, (3600, 86400] for 24h and (86400, 172800] for 48h. A
        // diff of 50000 gives 24h; an expired subscription or one more than two days away gives no
        // stage.
        if (diff <= 3600 && diff > 0) {
            stage = "1h";
        } else if (diff <= 86400 && diff > 3600) {
            stage = "24h";
        } else if (diff <= 172800 && diff > 86400) {
            stage = "48h";
        }

        if (!stage.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String lastNotified = prefs.getString(PREF_LAST_NOTIFIED_SUB_STAGE, "");
            // A warning is posted only when the stage differs from the stored one; the stored
            // value is never cleared, so the same stage twice in a row notifies once.
            if (!stage.equals(lastNotified)) {
                // Save notification stage
                prefs.edit().putString(PREF_LAST_NOTIFIED_SUB_STAGE, stage).apply();

                if ("1h".equals(stage)) {
                    title = "🚨 AlsaFen: Подписка истекает!";
                    bodyText = "До окончания вашей подписки остался 1 час! Продлите доступ.";
                } else if ("24h".equals(stage)) {
                    title = "⏳ AlsaFen: Подписка";
                    bodyText = "До окончания вашей подписки остался 1 день.";
                } else if ("48h".equals(stage)) {
                    title = "⏳ AlsaFen: Подписка";
                    bodyText = "До окончания вашей подписки осталось 2 дня.";
                }

                // The fixed ID 9001 makes each stage warning replace the previous one in the tray.
                showSimpleNotification(title, bodyText, 9001);
            }
        }
    }

    private void showSimpleNotification(String title, String text, int notificationId) {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            // Using the notification ID as request code keeps this PendingIntent apart from those
            // of signal alerts.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, flags);

            // Posting on the signals channel gives warnings the same high-importance behaviour as
            // alerts.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_SIGNALS_ID)
                    .setSmallIcon(R.drawable.ic_stat_soccer_ball)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setColor(Color.parseColor("#F59E0B"))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent);

            Bitmap largeIcon = getNotificationLargeIcon();
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(notificationId, builder.build());
            }
        } catch (Exception e) {
            Log.e(TAG, "showSimpleNotification error: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag before the interrupt makes the worker exit whether it is sleeping or
        // in the middle of a request.
        isRunning = false;
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
        Log.i(TAG, "SignalMonitoringService destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
