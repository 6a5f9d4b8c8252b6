/*
 * Covers two ways of reaching a download for a signed-in student. The first test opens
 * BookDetailActivity for one book, picks the option that fetches the book with its resources, and
 * checks the stored status and the unpacked files. The second test opens the book centre and
 * activates a locked row with a code, first a wrong one and then the right one. It checks the
 * row's button label after each try.
 */
package com.dorlavio.szjc.sdk;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.read.activity.BookDetailActivity;
import com.dorlavio.szjc.sdk.read.fragment.CenterBookFragment;
import com.dorlavio.szjc.sdk.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.dorlavio.szjc.sdk.BookCentreJobTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A book's detail page downloads it; a code activates a book in the book centre. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailJobTest extends SdkTestSupport {

    @Test
    public void detailPageDownloadsAFreeBookOfTheUsersStage() throws Exception {
        signIn("student01", "pass5678");
        // The book id reaches the activity through the "book_id" extra, and setup() takes the
        // activity through create, start and resume.
        BookDetailActivity a = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(app, BookDetailActivity.class).putExtra("book_id", "1001001")).setup().get();
        TextView title = a.findViewById(R.id.book_title);
        waitFor(() -> "语文 一年级上册".contentEquals(title.getText()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.download_rl).getVisibility());
        a.findViewById(R.id.item_mybook_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.jczy_img).performClick(); // the book with its resources: one zip
        // getBook returns null until the shelf record exists, so the null check comes first.
        // Status 1 is the completed state that every test here waits for.
        waitFor(() -> BookDatabase.getInstance().getBook("1001001") != null && BookDatabase.getInstance().getBook("1001001").getDownload_status() == 1);
        String root = SessionManager.getInstance().getResourceRootDir();
        // Chapter resources are expected under pub_cloud/30 and the PDF under pub_cloud/51, both
        // below the resource root.
        waitFor(() -> new File(root + "pub_cloud/30/1001001/1001001_02/shengzi.png").exists() && new File(root + "pub_cloud/51/1001001/1001001.pdf").exists());
        assertFalse(new File(root + "pub_cloud/30/1001001/1001001_01.zip").exists()); // not chapter by chapter
    }

    /**
     * Opens the activation dialog from the row's own button, types the code and confirms. The
     * fields are looked up in the latest dialog's window decor view, not in the row.
     */
    private void activate(View row, String code) {
        row.findViewById(R.id.item_mybook_download).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(code);
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    @Test
    public void aWrongCodeIsRefusedTheRightOneUnlocksTheDownload() throws Exception {
        signIn("student01", "pass5678");
        CenterBookFragment f = new CenterBookFragment();
        host(f);
        RecyclerView rv = f.getView().findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 7); // the books of stage 2; the last is 科学 (1001007), needs a code
        View row = row(rv, 6);
        TextView button = row.findViewById(R.id.item_mybook_download);
        assertEquals("激活", button.getText().toString());

        activate(row, "KX3A-0000-00");
        // After a refused code the row stays locked, and the same button still reads 激活.
        waitFor(() -> "激活码错误!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("激活", button.getText().toString());

        // The button view captured earlier is polled, so the test needs the row that was clicked
        // to update its own label after activation.
        activate(row, "KX3A-9N4B-Q7");
        waitFor(() -> "下载".contentEquals(button.getText())); // the download itself: BookDownloadJobTest
    }
}
