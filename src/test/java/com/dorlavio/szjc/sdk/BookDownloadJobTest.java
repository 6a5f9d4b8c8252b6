package com.dorlavio.szjc.sdk;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.event.DownloadTask;
import com.dorlavio.szjc.sdk.util.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J6: a book downloads: permission check, detail, chapter rows, the PDF, status events, the shelf record. */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadJobTest extends SdkTestSupport {
    private final List<Integer> states = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(DownloadTask t) {
        if ("1001001".equals(t.title)) states.add(t.getTaskId());
    }

    @Test
    public void freeBookOfTheUsersStageDownloads() throws Exception {
        EventBus.getDefault().register(this);
        signIn("student01", "pass5678");
        downloaded("1001001");
        SessionManager sm = SessionManager.getInstance();
        assertTrue(new File(sm.getPub51Dir() + "1001001/1001001.pdf").length() > 0);
        assertEquals(4, BookDatabase.getInstance().queryChapters("1001001").size());
        assertEquals("1001001", BookDatabase.getInstance().queryBookshelf(sm.getUserId()).get(0).getId());
        assertEquals(1, (int) states.get(0)); // started
        assertEquals(8, (int) states.get(states.size() - 1)); // done
    }

    @Test
    public void bookWithoutRightsIsRefused() throws Exception {
        signIn("student01", "pass5678");
        download("1001002");
        waitFor(() -> "无权限下载".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(BookDatabase.getInstance().getBook("1001002"));
    }
}
