/*
 * Installs CrashHandler as the default uncaught-exception handler, passes it an exception from
 * another thread, and checks both the EventBus message it posts and its log under the tag
 * "CrashHandler". RestartListener records the what of every MessageHolder it receives while
 * registered.
 */
package com.velvalix.frame.baseui.kit;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velvalix.frame.baseui.mvp.MessageHolder;
import com.velvalix.frame.utils.log.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An uncaught exception is logged with the device fields and a restart event is posted. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    public static class RestartListener {
        /**
         * onEvent can run on the posting thread while the test thread reads the list, hence a
         * copy-on-write list.
         */
        final List<Integer> whats = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(MessageHolder holder) {
            whats.add(holder.getMessage().what);
        }
    }

    @Test
    public void uncaughtExceptionIsLoggedAndRestartPosted() throws Exception {
        Logger.debugEnabled = true;
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        RestartListener listener = new RestartListener();
        EventBus.getDefault().register(listener);

        Thread crashed = new Thread("crashed");
        // The handler is called directly on a new thread and reports the never-started thread
        // "crashed" as the one that failed. The exception has a cause, so the log can be checked
        // for both messages.
        new Thread(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(crashed, new IllegalStateException("boom", new ArithmeticException("cause")))).start();

        // Polls for up to 10 s because the message is posted from another thread.
        long end = System.currentTimeMillis() + 10000;
        while (listener.whats.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        EventBus.getDefault().unregister(listener);
        assertTrue(listener.whats.contains(3));
        String log = ShadowLog.getLogsForTag("CrashHandler").toString();
        assertTrue(log, log.contains("IllegalStateException: boom") && log.contains("ArithmeticException: cause"));
        // The device fields are written as name=value pairs, so "versionName=" shows they were
        // logged.
        assertTrue(log, log.contains("versionName="));
    }
}
