package com.dorlavio.szjc.sdk.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.bean.MarkBean;
import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.zaltero.uiextensions.controls.toolbar.impl.CircleItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The reader opens the book at the last page read or a given page, turns pages, and leaving keeps the page;
 * its 目录 opens a chapter or a bookmarked page; the tablet's loading dialog closes once the book is in.
 */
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

        ActivityController<ReadActivityPhone> reopened = openBook(ReadActivityPhone.class, -1);
        ReadActivityPhone again = reopened.get();
        reader = ReaderManager.getInstance().getPageView();
        assertEquals(3, reader.getCurrentPage());

        // 目录: the bookmark list turns back to a marked page
        again.toggleBookmark();
        Dialog markDialog = ShadowDialog.getLatestDialog();
        ((EditText) markDialog.findViewById(R.id.edit_addmark)).setText("第二单元");
        markDialog.findViewById(R.id.rd_note_dialog_edit_ok).performClick();
        reader.goToPage(1);
        pick(again, again.chapterListItem, "第二单元");
        assertEquals(3, reader.getCurrentPage());

        // turned with the 目录 open, the remade reader keeps no list without its book and listener
        again.chapterListItem.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        reopened.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reopened.get().getSupportFragmentManager().findFragmentByTag("chapter"));
    }

    /** Opens the reader's 目录 and taps the row named name in its chapter or bookmark list. */
    private static void pick(FragmentActivity reader, CircleItemImpl listButton, String name) {
        listButton.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager lists = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("chapter")).getDialog().findViewById(R.id.reder_viewpager_cb);
        for (int p = 0; p < lists.getChildCount(); p++) {
            ListView rows = lists.getChildAt(p).findViewById(R.id.lv_myresource);
            for (int i = 0; i < rows.getCount(); i++) {
                Object row = rows.getItemAtPosition(i);
                if (name.equals(row instanceof ChapterBean ? ((ChapterBean) row).getName() : ((MarkBean) row).getMark_name())) {
                    rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On a tablet in portrait a given page (printed page 2 of a body starting at index 2) opens one page before its index. */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
    public void tabletOpensAtAGivenPage() throws Exception {
        ReadActivity reader = openBook(ReadActivity.class, 2).get();
        assertEquals(2, ReaderManager.getInstance().getPageView().getCurrentPage());
        Dialog loading = ShadowDialog.getLatestDialog(); // 教材加载中…
        waitFor(() -> !loading.isShowing()); // it closes once the book's resources are on the page

        // 目录: a chapter opens at its first page (printed page 3)
        pick(reader, reader.chapterListItem, "第二单元 课文");
        assertEquals(4, ReaderManager.getInstance().getPageView().getCurrentPage());
    }
}
