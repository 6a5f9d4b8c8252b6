/*
 * Robolectric tests of the bookshelf on tablet and phone configurations: they sign in, seed a
 * downloaded book, host BookFragment or the shelf fragment and check the rows, the trailing add
 * tile, deletion, resuming a paused download and opening the reader. page() finds the shelf page
 * BookFragment created as a child fragment; the tablet tests use an sw800dp configuration and
 * expect MyBookFragment, while the default one yields MyBookPhoneFragment. The test instance also
 * subscribes to Filler events on the default EventBus and collects them in a list, to count what a
 * tab tap posts. signIn, downloaded, host and waitFor come from SdkTestSupport.
 */
package com.dorlavio.szjc.sdk;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.event.Filler;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.read.fragment.BookFragment;
import com.dorlavio.szjc.sdk.read.fragment.MyBookFragment;
import com.dorlavio.szjc.sdk.read.fragment.MyBookPhoneFragment;
import com.dorlavio.szjc.sdk.util.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bookshelf (BookFragment's first page). */
@RunWith(RobolectricTestRunner.class)
public class BookShelfJobTest extends SdkTestSupport {

    /**
     * Returns the first child fragment of the given class, or null, which the phone test uses to
     * show the tablet shelf page was never created.
     */
    private <T extends Fragment> T page(BookFragment f, Class<T> type) {
        for (Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c)) return type.cast(c);
        return null;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void tabletShelfListsTheDownloadedBookAndDeletesIt() throws Exception {
        signIn("student01", "pass5678");
        downloaded("1001001");
        BookFragment f = BookFragment.newInstance(true);
        host(f);
        RecyclerView rv = page(f, MyBookFragment.class).getView().findViewById(R.id.rv);
        // Waiting on the child count as well as the item count ensures both rows are laid out,
        // because getChildAt only sees views the list has attached.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2); // the book and the add tile
        assertAddTileAlone(rv.getChildAt(1));

        // In edit mode the add tile leaves the list, so a single child remains and its action
        // button reads 删除.
        f.getView().findViewById(R.id.edit).performClick();
        waitFor(() -> rv.getChildCount() == 1);
        Button delete = rv.getChildAt(0).findViewById(R.id.item_mybook_download);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        // The delete only goes ahead after the commit button of the confirmation dialog is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
        File book = new File(SessionManager.getInstance().getPub51Dir() + "1001001");
        // Deleting must remove both the row and the book's directory under the pub51 dir.
        waitFor(() -> rv.getAdapter().getItemCount() == 0 && !book.exists());
        assertTrue(BookDatabase.getInstance().queryBookshelf(SessionManager.getInstance().getUserId()).isEmpty()); // not back on the next start
        // The book's own record goes too, not just its shelf entry.
        assertNull(BookDatabase.getInstance().getBook("1001001"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void pausedDownloadContinuesFromTheShelf() throws Exception {
        signIn("student01", "pass5678");
        downloaded("1001003");
        // Deleting the PDF and setting status 2 leaves the book as a partly downloaded one, for
        // which the shelf offers 继续.
        File pdf = new File(SessionManager.getInstance().getPub51Dir() + "1001003/1001003.pdf");
        assertTrue(pdf.delete());
        BookDatabase.getInstance().updateBookDownloadStatus(2, "1001003"); // as an interrupted download leaves it
        MyBookFragment shelf = MyBookFragment.newInstance();
        host(shelf);
        RecyclerView rv = shelf.getView().findViewById(R.id.rv);
        waitFor(() -> rv.getChildCount() > 0);
        Button goOn = rv.getChildAt(0).findViewById(R.id.item_mybook_download);
        assertEquals("继续", goOn.getText().toString());
        goOn.performClick();
        // Status 1 together with the file back on disk is taken as the resumed download having
        // finished.
        waitFor(() -> BookDatabase.getInstance().getBook("1001003").getDownload_status() == 1 && pdf.exists());

        // the shelf's view made again, as on coming back to it, holds its list and overlays once
        int parts = ((android.view.ViewGroup) shelf.getView().findViewById(R.id.base_content)).getChildCount();
        // Detach and attach with commitNow destroy and rebuild the fragment's view synchronously,
        // so the child count of base_content can be compared straight away; a larger count would
        // mean content or overlays were added a second time.
        shelf.getFragmentManager().beginTransaction().detach(shelf).commitNow();
        shelf.getFragmentManager().beginTransaction().attach(shelf).commitNow();
        assertEquals(parts, ((android.view.ViewGroup) shelf.getView().findViewById(R.id.base_content)).getChildCount());
    }

    /**
     * isShown also requires every ancestor to be visible, so the tile must show its icon while its
     * name and button are hidden.
     */
    private static void assertAddTileAlone(View tile) {
        assertTrue(tile.findViewById(R.id.book_icon).isShown());
        assertFalse(tile.findViewById(R.id.tv_name).isShown());
        assertFalse(tile.findViewById(R.id.item_mybook_download).isShown());
    }

    /**
     * Filled by on() only while this test instance is registered on the default bus.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(Filler f) {
        events.add(f);
    }

    @Test
    public void phoneShelfAsksToSignInThenShowsTheBookRow() throws Exception {
        // Registered before hosting, so any Filler posted while the fragment comes up would be
        // caught; the empty check after hosting shows none is sent until the tab is tapped.
        EventBus.getDefault().register(this);
        BookFragment f = BookFragment.newInstance(true);
        host(f);
        assertNull(page(f, MyBookFragment.class));
        MyBookPhoneFragment shelf = page(f, MyBookPhoneFragment.class);
        assertTrue(events.isEmpty());
        ((com.dorlavio.szjc.sdk.read.utils.tablayout.TabLayout) f.getView().findViewById(R.id.tab)).getTabAt(0).getTabView().performClick();
        // Tapping the first tab's view posts exactly one Filler.
        assertEquals(1, events.size());
        RecyclerView rv = shelf.getView().findViewById(R.id.rv);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the pull-to-refresh header's load
        waitFor(() -> rv.getChildCount() == 1);
        assertEquals(1, rv.getAdapter().getItemCount()); // signed out, only the add tile

        signIn("student01", "pass5678");
        downloaded("1001001");
        // A new BookFragment is hosted after signing in, so its shelf loads the signed-in user's
        // books instead of the signed-out list.
        BookFragment signedIn = BookFragment.newInstance(true);
        Activity activity = host(signedIn);
        RecyclerView rows = page(signedIn, MyBookPhoneFragment.class).getView().findViewById(R.id.rv);
        waitFor(() -> rows.getChildCount() == 2); // the book and the add tile
        assertAddTileAlone(rows.getChildAt(1));
        View row = rows.getChildAt(0);
        assertEquals("语文", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(row.findViewById(R.id.tv_name).isShown());
        View cover = row.findViewById(R.id.book_icon);
        assertTrue(cover.isShown());
        // Tapping the cover starts ReadActivityPhone, read back from the hosting activity's queue
        // of started intents.
        cover.performClick();
        assertEquals(ReadActivityPhone.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
