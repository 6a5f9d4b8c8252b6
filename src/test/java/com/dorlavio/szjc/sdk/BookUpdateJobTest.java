/*
 * Downloads a teacher's book, then lowers the text version stored in its shelf record from the
 * server's 3 to 1. It opens the tablet shelf and waits for the row's button to read 更新. Tapping
 * that button has to bring the stored version back to 3.
 */
package com.dorlavio.szjc.sdk;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.read.fragment.MyBookFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The shelf finds a newer edition of a book on the server and updates it. */
@RunWith(RobolectricTestRunner.class)
public class BookUpdateJobTest extends SdkTestSupport {

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void olderEditionOnTheShelfIsUpdated() throws Exception {
        signIn("teacher01", "pass1234");
        BookBean book = downloaded("1002002"); // the server holds text version 3
        // The lowered version is written back with upsertBook, so the shelf compares 1 against the
        // server's 3 and shows 更新.
        book.setTb_version(1);
        BookDatabase.getInstance().upsertBook(book);

        MyBookFragment shelf = MyBookFragment.newInstance();
        host(shelf);
        RecyclerView rv = shelf.getView().findViewById(R.id.rv);
        waitFor(() -> rv.getChildCount() > 0 && "更新".contentEquals(((Button) rv.getChildAt(0).findViewById(R.id.item_mybook_download)).getText()));
        rv.getChildAt(0).findViewById(R.id.item_mybook_download).performClick();
        waitFor(() -> BookDatabase.getInstance().getBook("1002002").getTb_version() == 3);
    }
}
