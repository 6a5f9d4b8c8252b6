/*
 * Downloads one book from the book centre row, choosing the book-only option in the dialog. It
 * then checks the PDF, four chapter records, the shelf entry for the user, and the first and last
 * download states published on EventBus. The test registers itself as a subscriber before anything
 * starts, so the state list receives every DownloadTask event. The second test queues a book with
 * no rights directly through download(). It expects a refusal toast and no stored record.
 */
package com.dorlavio.szjc.sdk;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.download.DownloadManager;
import com.dorlavio.szjc.sdk.read.fragment.CenterBookFragment;
import com.dorlavio.szjc.sdk.event.DownloadTask;
import com.dorlavio.szjc.sdk.util.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A book downloads from the book centre's row (the book alone): permission check, detail, chapter rows,
 * the PDF, status events, the shelf record; a book without rights is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadJobTest extends SdkTestSupport {
    /**
     * Written by on() on the thread that posts the event and read by the test thread, hence a
     * copy-on-write list.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(DownloadTask t) {
        // Only events whose title is 1001001 are kept, so another book's events cannot change the
        // first or last entry.
        if ("1001001".equals(t.title)) states.add(t.getTaskId());
    }

    @Test
    public void freeBookOfTheUsersStageDownloads() throws Exception {
        // Registration has to come before the download starts; otherwise the first recorded state
        // would not be the started state 1.
        EventBus.getDefault().register(this);
        signIn("student01", "pass5678");
        CenterBookFragment f = new CenterBookFragment();
        host(f);
        RecyclerView rv = f.getView().findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 7); // the books of stage 2; the first is 语文 一年级上册 (1001001)
        View row = BookCentreJobTest.row(rv, 0);
        assertEquals("下载", ((TextView) row.findViewById(R.id.item_mybook_download)).getText().toString());
        row.findViewById(R.id.item_mybook_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.jc_img).performClick(); // the book alone
        // Also waits for the manager to drop the queued task, so the final state event has arrived
        // before the list is read.
        waitFor(() -> BookDatabase.getInstance().getBook("1001001") != null && BookDatabase.getInstance().getBook("1001001").getDownload_status() == 1
                && !DownloadManager.getInstance().isTaskQueued("1001001"));
        SessionManager sm = SessionManager.getInstance();
        assertTrue(new File(sm.getPub51Dir() + "1001001/1001001.pdf").length() > 0);
        assertEquals(4, BookDatabase.getInstance().queryChapters("1001001").size());
        // get(0) is this book because the session was reset before the test and only this book was
        // downloaded.
        assertEquals("1001001", BookDatabase.getInstance().queryBookshelf(sm.getUserId()).get(0).getId());
        assertEquals(1, (int) states.get(0)); // started
        assertEquals(8, (int) states.get(states.size() - 1)); // done
    }

    @Test
    public void bookWithoutRightsIsRefused() throws Exception {
        signIn("student01", "pass5678");
        // The task is queued without going through the centre's UI, so the refusal shown comes
        // from the download path itself.
        download("1001002");
        waitFor(() -> "无权限下载".equals(ShadowToast.getTextOfLatestToast()));
        // A refused download leaves no book record behind.
        assertNull(BookDatabase.getInstance().getBook("1001002"));
    }
}
