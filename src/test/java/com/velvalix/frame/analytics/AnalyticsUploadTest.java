package com.velvalix.frame.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** J14: the driver gets an analytics token from the server and uploads the queued records. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    /** Up before the app starts, since the app's start already asks for the analytics token. */
    @BeforeClass
    public static void server() {
        ServerStandIn.start();
    }

    @Test
    public void eventIsQueuedThenUploadedWithToken() throws Exception {
        ServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsLogger.init(app, "test-app-key", false);
        SettingsStore settings = SettingsStore.getInstance(app);
        waitFor(() -> settings.getCachedToken().contains("500110"));
        assertTrue(settings.getUploadUrl().endsWith("/data_collect/collect/service/upload.json"));

        AnalyticsLogger.logEvent("jx200010", "book-1");
        ReportSender sender = ReportSender.getInstance(app);
        waitFor(() -> sender.getPendingData(true).contains("jx200010"));
        // fewer than the batch count the token reply set: nothing is sent on the periodic run
        assertEquals("", sender.getPendingData(false));

        AnalyticsLogger.onPause(Robolectric.buildActivity(Activity.class).get());
        waitFor(() -> sender.getPendingData(true).isEmpty());
        assertFalse(settings.getCachedToken().isEmpty());
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // request callbacks arrive on the main looper
            Thread.sleep(50);
        }
    }
}
