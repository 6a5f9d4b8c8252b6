/*
 * Drives the reader through one photo resource's life on page 3 and checks each step against the
 * database and the page's annotations. A photo is added to the book's resource list and dropped
 * from the list's overlay onto the page centre, which must store a position and put an icon on the
 * page. The icon is then long-pressed and dragged, which must shift the stored position by the
 * dragged distance in page units. A second long press deletes it through the menu's first item.
 * Each step ends by running the main looper so posted work is done before the asserts read its
 * effects.
 */
package com.dorlavio.szjc.sdk.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.fragment.ResListFragment;
import com.dorlavio.szjc.sdk.read.mark.ResourceOpener;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.zaltero.sdk.pdf.annots.Annot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** Resource list: a photo is added to the chapter's list, put on the page, moved and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
public class ResourceListJobTest extends ReaderTestSupport {

    @Test
    public void aPhotoIsAddedPlacedMovedAndDeleted() throws Exception {
        ActivityController<ReadActivity> controller = openBook(ReadActivity.class, -1);
        ReadActivity activity = controller.get();
        PdfPageView reader = ReaderManager.getInstance().getPageView();
        // The drop point and every annotation lookup below use page 3, so that page is shown
        // first.
        reader.goToPage(3);
        ResourceBean photo = addPhoto(activity, "黑板");
        ResListFragment list = (ResListFragment) activity.getSupportFragmentManager().findFragmentByTag("resList");
        ListView rows = (ListView) list.getView().findViewById(R.id.lv_myresource);
        // Exactly one row after one add, so the photo is the only entry the list shows.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("黑板", photo.getTitle());

        // dropped on the page
        Rect page = reader.getPageRect(3);
        View overlay = list.getView().findViewById(R.id.resource_black_view);
        // A drag-started event goes to the overlay first, as a real drag begins with one, and then
        // the drop lands at the centre of page 3's rectangle.
        overlay.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        // The clip's label carries the whole photo as JSON and its text carries the book id.
        overlay.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(page.centerX()).setY(page.centerY())
                .setClipData(ClipData.newPlainText(GsonHelper.getInstance().toJson(photo), photo.getTb_id())).build());
        // Runs what the drop posted, so the database read below sees the stored position.
        shadowOf(Looper.getMainLooper()).idle();
        String placed = BookDatabase.getInstance().getResourceById(photo.getId()).getOri_tree_pos();
        assertNotNull(placed);
        // The stored position must begin with this prefix; the message shows the whole string if
        // it does not.
        assertTrue(placed, placed.startsWith("a,002,"));
        // Annotation display is turned on before looking for the photo's icon on page 3.
        reader.setAnnotVisible(true);
        Annot icon = annotWith(reader, 3, photo.getId());
        assertNotNull(icon);

        // moved: a long press selects it, a drag takes it elsewhere
        RectF shown = reader.pdfRectToDisplay(reader.getAnnotRect(icon), 3);
        longPress(reader, shown.centerX(), shown.centerY());
        // The first long press also shows a dialog; it is dismissed so the following drag goes to
        // the page view.
        ShadowDialog.getLatestDialog().dismiss();
        drag(reader, shown.centerX(), shown.centerY(), shown.centerX() + 40, shown.centerY() + 60, shown.centerX() + 80, shown.centerY() + 120);
        String moved = BookDatabase.getInstance().getResourceById(photo.getId()).getOri_tree_pos();
        assertNotEquals(placed, moved);
        // The drag moves 80 display pixels right, and page.width() / 420f is the divisor that
        // turns that into stored units. If the page rectangle were 840 pixels wide, the divisor is
        // 2 and the left edge must move by 40, within 1.
        assertEquals(ResourceOpener.parseRect(placed).left + 80 / (page.width() / 420f), ResourceOpener.parseRect(moved).left, 1f);

        // deleted: a long press offers it
        icon = annotWith(reader, 3, photo.getId());
        // The icon is looked up again because the move gave it a new rectangle.
        shown = reader.pdfRectToDisplay(reader.getAnnotRect(icon), 3);
        longPress(reader, shown.centerX(), shown.centerY());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first item of the long-press menu is the delete, as the null lookup below confirms.
        shadowOf(menu).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BookDatabase.getInstance().getResourceById(photo.getId()));
        assertEquals(1, reader.getPdfPage(3).getAnnotCount()); // the book's own resource stays
    }

    /**
     * Presses and holds without moving: the up event has the same coordinates as the down event,
     * so the gesture counts as a long press and not a drag.
     */
    private static void longPress(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper clock is advanced 800 ms while the finger is still down, so any long-press
        // timeout posted by the down event fires before the up arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
