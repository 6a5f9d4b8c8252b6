package com.dorlavio.szjc.sdk.read;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.view.PdfPageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J7: the reader opens the book at the last page read or a given page, turns pages, and leaving keeps the page. */
@RunWith(RobolectricTestRunner.class)
public class ReadBookJobTest extends ReaderTestSupport {

    @Test
    public void opensTurnsPagesAndReopensWhereTheReaderLeft() throws Exception {
        ActivityController<ReadActivityPhone> first = openBook(ReadActivityPhone.class, -1);
        PdfPageView reader = ReaderManager.getInstance().getPageView();
        assertEquals(6, reader.getPageCount());
        assertEquals(1, reader.getCurrentPage());

        swipeLeft(reader);
        swipeLeft(reader);
        assertEquals(3, reader.getCurrentPage());
        first.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.pause().stop().destroy();
        assertEquals(3, BookDatabase.getInstance().getLastReadPage(BOOK, SessionManager.getInstance().getUserId()));

        openBook(ReadActivityPhone.class, -1);
        assertEquals(3, ReaderManager.getInstance().getPageView().getCurrentPage());
    }

    /** On a tablet in portrait a given page (printed page 2 of a body starting at index 2) opens one page before its index. */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
    public void tabletOpensAtAGivenPage() throws Exception {
        openBook(ReadActivity.class, 2);
        assertEquals(2, ReaderManager.getInstance().getPageView().getCurrentPage());
    }
}
