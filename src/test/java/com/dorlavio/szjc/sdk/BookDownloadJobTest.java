package com.dorlavio.szjc.sdk;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J6: a book downloads: permission check, detail, chapter rows, the PDF, the shelf record. */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadJobTest extends SdkTestSupport {

    @Test
    public void freeBookOfTheUsersStageDownloads() throws Exception {
        signIn("student01", "pass5678");
        download("1001001");
        waitFor(() -> {
            BookBean b = BookDatabase.getInstance().getBook("1001001");
            return b != null && b.getDownload_status() == 1;
        });
        SessionManager sm = SessionManager.getInstance();
        assertTrue(new File(sm.getPub51Dir() + "1001001/1001001.pdf").length() > 0);
        assertFalse(BookDatabase.getInstance().queryChapters("1001001").isEmpty());
        assertEquals("1001001", BookDatabase.getInstance().queryBookshelf(sm.getUserId()).get(0).getId());
    }

    @Test
    public void bookWithoutRightsIsRefused() throws Exception {
        signIn("student01", "pass5678");
        download("1001002");
        waitFor(() -> "无权限下载".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, BookDatabase.getInstance().getBook("1001002"));
    }
}
