/*
 * Tests SignalMonitoringService under Robolectric against a local HttpServer on a free port. The
 * server records every request, answers paths ending in /api/alerts with alertsCode and
 * alertsBody, and answers every other path with 200 and subscriptionBody. Each test starts the
 * service through start(), which queues the start as the app does and builds the service from that
 * intent. finish() waits until the worker is sleeping between polls before destroying it, so
 * notifications and preferences reflect a complete round. tearDown finishes every service still
 * running and resets the static isServiceActive flag, which would otherwise carry over into the
 * next test.
 */
package com.alsafen.signals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SignalMonitoringServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * These are all live controllers, so tearDown can finish any service a failing test left
     * running.
     */
    private final List<ServiceController<SignalMonitoringService>> services = new ArrayList<>();
    /** Each request as "path?query Authorization". */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * These three fields are volatile because server threads read them while the test thread
     * changes them between polls.
     */
    private volatile int alertsCode = 200;
    private volatile String alertsBody = "[]";
    private volatile String subscriptionBody = "{}";
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and the real port is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request without a query is recorded with the literal text null after the question
            // mark, so assertions on such paths use startsWith.
            requests.add(path + "?" + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization"));
            // Matching with endsWith keeps routing working under a path prefix such as /old or
            // /new.
            int code = path.endsWith("/api/alerts") ? alertsCode : 200;
            byte[] body = (path.endsWith("/api/alerts") ? alertsBody : subscriptionBody).getBytes(StandardCharsets.UTF_8);
            // Only the exact header value gzip turns on compression. A list such as "gzip,
            // deflate" gets a plain body.
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
            if (gzip) exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // A length of 0 means chunked transfer, so the body size need not be known in advance.
            exchange.sendResponseHeaders(code, 0);
            // Closing the GZIPOutputStream writes the gzip trailer and closes the exchange body.
            try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The token is saved padded with spaces, and the Authorization assertions expect it
        // trimmed to "Bearer tok".
        SignalMonitoringService.setAuthToken(app, " tok ");
    }

    @After
    public void tearDown() throws Exception {
        while (!services.isEmpty()) finish(services.get(0));
        // This static flag outlives the service instance, so it is cleared by hand.
        SignalMonitoringService.isServiceActive = false;
        server.stop(0);
    }

    /** Starts monitoring as the app does and creates the service that Android would start. */
    private ServiceController<SignalMonitoringService> start(String serverUrl) {
        // startMonitoring only queues an intent. The service exists only once it is built here
        // from that queued start.
        SignalMonitoringService.startMonitoring(app, serverUrl);
        ServiceController<SignalMonitoringService> service = Robolectric.buildService(
                SignalMonitoringService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /**
     * Lets the worker end its current round of requests, then destroys the service and waits for
     * the worker to end, so all that it posts is in. Its interrupt only wakes the sleep: the
     * worker's SharedPreferences reads swallow an earlier one.
     */
    private void finish(ServiceController<SignalMonitoringService> service) throws Exception {
        // This reads the private workerThread by reflection, so renaming that field breaks every
        // test that calls finish.
        Field field = SignalMonitoringService.class.getDeclaredField("workerThread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(service.get());
        // The loop polls every 10 ms for at most 2000 tries, about 20 s. If the worker never
        // reaches its sleep, the service is destroyed anyway.
        for (int i = 0; worker != null && i < 2000 && !sleepsBetweenPolls(worker); i++) Thread.sleep(10);
        service.destroy();
        services.remove(service);
        // The join waits at most 20 s, so a stuck worker cannot hang the suite.
        if (worker != null) worker.join(20000);
    }

    private static boolean sleepsBetweenPolls(Thread worker) {
        StackTraceElement[] stack = worker.getStackTrace();
        // A dead worker counts as settled. The startsWith check also accepts sleep called from
        // nested or anonymous classes of the service.
        return !worker.isAlive() || (stack.length > 1 && stack[0].getMethodName().equals("sleep")
                && stack[1].getClassName().startsWith(SignalMonitoringService.class.getName()));
    }

    private String nextRequest() throws InterruptedException {
        // This waits up to 20 s for the next request and fails the test if none arrives.
        String request = requests.poll(20, TimeUnit.SECONDS);
        assertNotNull("no request", request);
        return request;
    }

    private Map<String, Notification> postedByTitle() {
        Map<String, Notification> posted = new HashMap<>();
        // Notifications are keyed by title, so two with the same title keep only the last, and a
        // missing title becomes the key "null".
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            posted.put(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)), n.getNotification());
        }
        return posted;
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private SharedPreferences prefs() {
        // The file name must match the one the service uses, or tests would read and seed the
        // wrong preferences.
        return app.getSharedPreferences("footy_signal_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void startMonitoringPostsForegroundNotification_andSkipsRepeatWithoutUrl() throws Exception {
        start(url);
        StatusBarNotification foreground = nm.getActiveNotifications()[0];
        // Id 1001 and the channel id are the values the service's foreground notification is
        // expected to carry.
        assertEquals(1001, foreground.getId());
        assertEquals("footy_service_channel", foreground.getNotification().getChannelId());
        assertEquals("AlsaFen", String.valueOf(foreground.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Мониторинг live-сигналов активен", text(foreground.getNotification()));
        assertTrue(SignalMonitoringService.isServiceActive);

        // A second start with a null URL while the service is active queues nothing.
        SignalMonitoringService.startMonitoring(app, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alertsBecomeSignalNotifications() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // This seeds the seen-alert map with the id stale recorded 90000 s ago. The test later
        // expects an alert with that id to be posted anyway.
        prefs().edit().putString("seen_alerts_timestamps_json", "{\"stale\":" + (now - 90000) + "}").apply();
        // Serie A is blacklisted, and later assertions show league matching ignores case.
        SignalMonitoringService.setBlacklistedLeagues(app, "[\"Serie A\"]");
        alertsBody = "[{\"id\":\"seen\",\"strategy_id\":\"s1\",\"strategy_name\":\"Seen\",\"league\":\"X\",\"timestamp\":" + now + "}]";
        start(url + "/");
        // The first poll asks for the latest 50 alerts with the trimmed bearer token, then fetches
        // the subscription.
        assertEquals("/api/alerts?limit=50 Bearer tok", nextRequest());
        assertTrue(nextRequest().startsWith("/api/subscription"));
        // Only the foreground notification exists, because alerts from the first poll are recorded
        // as seen, not posted.
        assertEquals(1, nm.getActiveNotifications().length); // the first poll only records

        alertsBody = "[{\"id\":\"seen\",\"strategy_id\":\"s1\",\"strategy_name\":\"Seen\",\"timestamp\":" + now + "},"
                + "{\"id\":\"old\",\"strategy_id\":\"s1\",\"strategy_name\":\"Old\",\"timestamp\":" + (now - 400) + "},"
                + "{\"id\":\"untimed\",\"strategy_id\":\"s1\",\"strategy_name\":\"Untimed\"},"
                + "{\"id\":\"blocked\",\"strategy_id\":\"s1\",\"strategy_name\":\"Blocked\",\"league\":\"serie a\",\"timestamp\":" + now + "},"
                + "{\"id\":\"stale\",\"strategy_id\":\"broadcast\",\"strategy_name\":\"News\",\"match_name\":\"For all\",\"league\":\"Serie A\",\"timestamp\":" + now + "},"
                + "{\"id\":\"a1\",\"strategy_id\":\"s1\",\"strategy_name\":\"Over 2.5\",\"match_name\":\"A - B\",\"minute\":30,\"league\":\"Liga\",\"timestamp\":" + now + "}]";
        String second = nextRequest();
        // The since value is read from the second alerts request, and it must lie 25 to 30 s
        // before the test's now.
        long since = Long.parseLong(second.replaceAll("^/api/alerts\\?since=(\\d+) Bearer tok$", "$1"));
        assertTrue(since >= now - 30 && since <= now - 25);
        // Finishing before reading the notifications ensures the round is complete and the
        // foreground notification is removed, so only alert notifications remain.
        finish(services.get(0));

        Map<String, Notification> posted = postedByTitle();
        // Four alerts are skipped: seen was already recorded, old is 400 s old, untimed lacks a
        // timestamp, and blocked is in a blacklisted league. News is posted although its league is
        // blacklisted, because its strategy_id is broadcast.
        assertEquals(2, posted.size());
        // A broadcast shows match_name as its text under the strategy name as its title.
        assertEquals("For all", text(posted.get("News")));
        Notification signal = posted.get("⚽ СИГНАЛ: Over 2.5");
        // The text of a signal follows the format "match (minute') • strategy".
        assertEquals("A - B (30') • Стратегия: Over 2.5", text(signal));
        // Tapping the notification opens MainActivity with the alert id in the from_alert_id
        // extra.
        Intent tap = shadowOf(signal.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("a1", tap.getStringExtra("from_alert_id"));
    }

    @Test
    public void unauthorizedOrUnpaidAnswerStopsMonitoring() throws Exception {
        // Each code runs a full start and finish. Status 401 and status 402 must each queue a
        // stop, leave no notification and clear the active flag.
        for (int code : new int[]{401, 402}) {
            alertsCode = code;
            finish(start(url));
            assertNotNull(shadowOf(app).getNextStoppedService());
            assertEquals(0, nm.getActiveNotifications().length);
            assertFalse(SignalMonitoringService.isServiceActive);
        }
    }

    @Test
    public void subscriptionRemindersPostOncePerStage() throws Exception {
        // Each pair gives seconds until expires_at and the expected reminder text, or null for
        // none. 200000 s is about 55.6 h and posts nothing. An expiry 10 s in the past posts
        // nothing. 170000 s is about 47.2 h and posts the two-day reminder. 169000 s repeats that
        // stage, so it posts nothing. 5000 s posts the one-day reminder and 1800 s the one-hour
        // reminder.
        String[][] cases = {
                {"200000", null}, {"-10", null},
                {"170000", "До окончания вашей подписки осталось 2 дня."},
                {"169000", null},
                {"5000", "До окончания вашей подписки остался 1 день."},
                {"1800", "До окончания вашей подписки остался 1 час! Продлите доступ."},
        };
        for (String[] c : cases) {
            // The expiry is an absolute epoch second computed fresh for each case.
            subscriptionBody = "{\"expires_at\":" + (System.currentTimeMillis() / 1000 + Long.parseLong(c[0])) + "}";
            finish(start(url));
            // Id 9001 is the notification id the reminders are expected to use.
            Notification reminder = shadowOf(nm).getNotification(9001);
            assertEquals(c[0], c[1], reminder == null ? null : text(reminder));
            // Cancelling between cases keeps an earlier reminder from satisfying a later case.
            nm.cancel(9001);
        }
    }

    @Test
    public void updateServerUrlRepointsRunningServiceAndIsSaved() throws Exception {
        start(url + "/old");
        // The new URL ends in two slashes, and the saved value is expected without them.
        SignalMonitoringService.updateServerUrl(app, url + "/new//");
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(SignalMonitoringService.ACTION_UPDATE_URL, update.getAction());
        // The update is delivered as a second start command, as Android would do for a running
        // service.
        services.get(0).withIntent(update).startCommand(0, 2);
        // This drains requests the worker made before the update reached it. The test fails if no
        // /new request arrives within 20 s.
        while (!nextRequest().startsWith("/new/api/alerts?")) {
            // requests that the worker sent before the update reached it
        }
        finish(services.get(0));
        assertEquals(url + "/new", prefs().getString("saved_server_url", null));
        // Old requests are cleared so that the restarted service's first request is the one
        // checked.
        requests.clear();

        // This starts a service without an intent, so the URL can only come from the saved
        // preference. The limit=50 query shows a fresh service begins with a first poll.
        ServiceController<SignalMonitoringService> restarted = Robolectric.buildService(SignalMonitoringService.class).create().startCommand(0, 1);
        services.add(restarted);
        assertTrue(nextRequest().startsWith("/new/api/alerts?limit=50"));

        // A start command with no action but with a dev. host URL with a path must save the bare
        // host without the dev. prefix and the path.
        restarted.withIntent(new Intent().putExtra(SignalMonitoringService.EXTRA_SERVER_URL, "https://dev.footy-backend.example/x")).startCommand(0, 2);
        assertEquals("https://footy-backend.example", prefs().getString("saved_server_url", null));
    }

    @Test
    public void stopMonitoringStopsServiceAndRemovesNotification() throws Exception {
        start(url);
        // Stopping must queue a service stop, remove the foreground notification and clear the
        // active flag, all without calling finish.
        SignalMonitoringService.stopMonitoring(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(nm).getNotification(1001));
        assertFalse(SignalMonitoringService.isServiceActive);
    }

    @Test
    public void leagueBlacklistMatching() {
        assertFalse(SignalMonitoringService.isLeagueBlacklisted(app, "Serie A"));
        // Entries are trimmed and lower-cased, duplicates merge and blank ones are dropped, so
        // four entries leave two.
        SignalMonitoringService.setBlacklistedLeagues(app, "[\" Serie A \", \"SERIE A\", \"  \", \"Уругвай\"]");
        assertEquals(2, prefs().getStringSet("blacklist_leagues", null).size());
        assertTrue(SignalMonitoringService.isLeagueBlacklisted(app, "serie a"));
        // A league that contains a blacklisted entry matches.
        assertTrue(SignalMonitoringService.isLeagueBlacklisted(app, "Уругвай. Примера"));
        // Matching also works the other way: Serie matches because it is contained in the entry
        // serie a.
        assertTrue(SignalMonitoringService.isLeagueBlacklisted(app, "Serie"));
        assertFalse(SignalMonitoringService.isLeagueBlacklisted(app, "Liga"));
        // A blank league never matches.
        assertFalse(SignalMonitoringService.isLeagueBlacklisted(app, "  "));

        // Text that is not JSON leaves the earlier list in place, so Serie A stays blocked.
        SignalMonitoringService.setBlacklistedLeagues(app, "not json");
        assertTrue(SignalMonitoringService.isLeagueBlacklisted(app, "Serie A"));
        // An empty array clears the list.
        SignalMonitoringService.setBlacklistedLeagues(app, "[]");
        assertFalse(SignalMonitoringService.isLeagueBlacklisted(app, "Serie A"));
    }

    @Test
    public void deviceIdIsDerivedFromAndroidIdElseRandom() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        String id = SignalMonitoringService.getOrCreateDeviceId(app);
        // An id derived from ANDROID_ID is dev_ followed by 20 hex digits, and later calls return
        // it unchanged.
        assertTrue(id, id.matches("dev_[0-9a-f]{20}"));
        assertEquals(id, SignalMonitoringService.getOrCreateDeviceId(app));
        // A stored id that starts with temp_ is replaced by the derived one.
        prefs().edit().putString("device_id", "temp_1").apply();
        assertEquals(id, SignalMonitoringService.getOrCreateDeviceId(app));

        prefs().edit().clear().apply();
        // For this ANDROID_ID value the test expects a random id of dev_ followed by 16 hex digits
        // instead.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String random = SignalMonitoringService.getOrCreateDeviceId(app);
        assertTrue(random, random.matches("dev_[0-9a-f]{16}"));
        prefs().edit().clear().apply();
        // Once preferences are cleared, a new random id is generated, and it must differ from the
        // previous one.
        assertNotEquals(random, SignalMonitoringService.getOrCreateDeviceId(app));
    }
}
