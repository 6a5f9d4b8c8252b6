/*
 * Tests the analytics path against ServerStandIn. AnalyticsLogger.logEvent queues a record in
 * ReportSender, a screen's pause sends the queue with the token the server gave, and a single
 * later record stays queued on the periodic run. waitFor idles the main looper while polling,
 * since request callbacks arrive there.
 */
package com.velvalix.frame.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.velvalix.frame.collect.report.ReportSender;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServerStandIn;

/** The driver gets an analytics token from the server and uploads the queued records. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    /** Up before the app starts, since the app's start already asks for the analytics token. */
    @BeforeClass
    public static void server() {
        ServerStandIn.start();
    }

    @Test
    public void eventIsQueuedThenUploadedWithToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // its start began the analytics driver
        AnalyticsLogger.logEvent("jx200010", "book-1");
        ReportSender sender = ReportSender.getInstance(app);
        // Queuing happens asynchronously, so the test polls until the event id appears in the
        // pending data.
        waitFor(() -> sender.getPendingData(true).contains("jx200010"));

        // a screen's pause sends the queue at once: with a token from the server, to the upload URL it gave
        AnalyticsLogger.onPause(Robolectric.buildActivity(Activity.class).get());
        waitFor(() -> ServerStandIn.analyticsReports().stream().anyMatch(d -> d.contains("jx200010")));
        waitFor(() -> sender.getPendingData(true).isEmpty());
        SettingsStore settings = SettingsStore.getInstance(app);
        // The token and upload URL from the server's reply are kept in SettingsStore for later
        // uploads.
        assertTrue(settings.getCachedToken().contains("500110"));
        assertTrue(settings.getUploadUrl().endsWith("/data_collect/collect/service/upload.json"));

        // fewer than the batch count the token reply set: nothing is sent on the periodic run
        AnalyticsLogger.logEvent("jx200011", "book-1");
        waitFor(() -> sender.getPendingData(true).contains("jx200011"));
        // With only one record queued, below the batch count, the periodic read returns an empty
        // string and nothing is sent.
        assertEquals("", sender.getPendingData(false));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives each condition 15 s. The 50 ms sleep between polls lets background threads make
        // progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // request callbacks arrive on the main looper
            Thread.sleep(50);
        }
    }
}
