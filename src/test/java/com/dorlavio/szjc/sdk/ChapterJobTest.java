/*
 * Opens one book's detail page and its chapter dialog, then selects the chapter named 第二单元 课文 and
 * downloads it. It waits for that chapter's record to reach status 1 and for a file from the
 * chapter to appear unpacked under the resource directory. The chapter dialog is a fragment tagged
 * "chapter" that lives in the activity's support fragment manager.
 */
package com.dorlavio.szjc.sdk;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ChapterBean;
import com.dorlavio.szjc.sdk.read.activity.BookDetailActivity;
import com.dorlavio.szjc.sdk.read.dia.ChapterSelectDia;
import com.dorlavio.szjc.sdk.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.dorlavio.szjc.sdk.BookCentreJobTest.row;
import static org.junit.Assert.assertEquals;

/** The detail page's chapter button opens the chapter dialog, which lists a book's chapters from the server and downloads the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class ChapterJobTest extends SdkTestSupport {

    @Test
    public void chosenChapterIsDownloadedAndUnpacked() throws Exception {
        signIn("student01", "pass5678");
        BookDetailActivity a = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(app, BookDetailActivity.class).putExtra("book_id", "1001001")).setup().get();
        View chapters = a.findViewById(R.id.btn_moreChapter); // the detail page's chapter-download button
        assertEquals(View.VISIBLE, chapters.getVisibility());
        chapters.performClick();
        // Runs the transaction queued by the click right away, so the dialog fragment can be found
        // by its "chapter" tag on the next line.
        a.getSupportFragmentManager().executePendingTransactions();
        ChapterSelectDia dia = (ChapterSelectDia) a.getSupportFragmentManager().findFragmentByTag("chapter");
        RecyclerView list = dia.getDialog().findViewById(R.id.rv_chapt);
        waitFor(() -> list.getAdapter() != null);
        // Every chapter row is built through row(); only the one whose name matches is selected,
        // by tapping its ll_chapater view.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View r = row(list, i);
            if ("第二单元 课文".contentEquals(((TextView) r.findViewById(R.id.tv_name)).getText())) r.findViewById(R.id.ll_chapater).performClick();
        }
        dia.getDialog().findViewById(R.id.tv_downLoad).performClick();
        // Returns false until a record with id 1001001_02 exists, and true once that record's
        // status is 1.
        waitFor(() -> {
            for (ChapterBean c : BookDatabase.getInstance().queryChapters("1001001"))
                if (c.getId().equals("1001001_02")) return c.getDownload_status() == 1;
            return false;
        });
        File unpacked = new File(SessionManager.getInstance().getResourceDir(), "1001001/1001001_02/shengzi.png");
        // The unpacked file is waited for separately from the status check above.
        waitFor(unpacked::exists);
    }
}
