/*
 * Runs a signed-in teacher through the periodicals screen, QiKanBookFragment, which hosts both a
 * centre list and a shelf as child fragments. The test filters the centre list by the year 2023,
 * then downloads the one issue left and checks its stored record. It then taps the issue on the
 * shelf until a ReadActivityPhone start with the issue's id is recorded.
 */
package com.dorlavio.szjc.sdk;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.read.fragment.CenterQiKanBookFragment;
import com.dorlavio.szjc.sdk.read.fragment.MyQiKanBookFragment;
import com.dorlavio.szjc.sdk.read.fragment.QiKanBookFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dorlavio.szjc.sdk.BookCentreJobTest.choose;
import static com.dorlavio.szjc.sdk.BookCentreJobTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Periodicals for a journal user: the list, the year filter, download, the shelf, open. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicalJobTest extends SdkTestSupport {

    /**
     * Same lookup as in BookShelfJobTest, but over QiKanBookFragment's child fragments.
     */
    private <T extends Fragment> T page(QiKanBookFragment f, Class<T> type) {
        for (Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c)) return type.cast(c);
        return null;
    }

    @Test
    public void journalUserFiltersDownloadsAndOpensAnIssue() throws Exception {
        signIn("teacher01", "pass1234");
        QiKanBookFragment f = QiKanBookFragment.newInstance(true);
        AppCompatActivity a = host(f);
        CenterQiKanBookFragment centre = page(f, CenterQiKanBookFragment.class);
        RecyclerView list = centre.getView().findViewById(R.id.rv);
        // Without a filter the centre lists two issues.
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        centre.showFilterPop();
        // Filtering by the year 2023 leaves one issue, q2023012.
        choose(R.id.rv_publish, "2023");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.item_mybook_download).performClick();
        waitFor(() -> {
            BookBean b = BookDatabase.getInstance().getBook("q2023012");
            // The record must be complete (status 1) and must carry book_type 1.
            return b != null && b.getDownload_status() == 1 && b.getBook_type() == 1;
        });

        RecyclerView shelf = page(f, MyQiKanBookFragment.class).getView().findViewById(R.id.rv);
        // A one-element array, because the lambda below cannot assign to a local variable.
        Intent[] open = new Intent[1];
        waitFor(() -> {
            if (shelf.getAdapter() == null || shelf.getAdapter().getItemCount() < 2) return false; // the issue and the add tile
            // The tap is repeated on each poll until a start is recorded, because the issue only
            // opens once it is unpacked.
            row(shelf, 0).findViewById(R.id.book_icon).performClick(); // opens once unpacked
            return (open[0] = shadowOf(a).getNextStartedActivity()) != null;
        });
        assertEquals(ReadActivityPhone.class.getName(), open[0].getComponent().getClassName());
        // The issue id is passed to the reader in the "bookid" extra.
        assertEquals("q2023012", open[0].getStringExtra("bookid"));
    }
}
