/*
 * Walks one reader through marking a book and checks where each kind of mark ends up. The phone
 * reader adds a named bookmark and a note, then draws and erases highlighter and pen strokes on
 * page 3. Two back presses save and close it, and the mark table and the book's .fdf file are then
 * read back from disk. The tablet reader is then opened on the same book: it draws a pen stroke
 * and a highlighter stroke and places two notes on page 2, and afterwards the .fdf must hold the
 * ink of both sessions.
 */
package com.dorlavio.szjc.sdk.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.MarkBean;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.read.mark.ResourceOpener;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.sdk.view.RichEditor;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.view.PdfPageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A bookmark goes to the mark table, a note (the reader's note button) to its file and row and onto the
 * page, pen strokes to the book's .fdf; the tablet reader's pen and highlighter buttons draw into the .fdf too.
 */
@RunWith(RobolectricTestRunner.class)
public class MarksNotesAnnotationsJobTest extends ReaderTestSupport {

    @Test
    public void bookmarkNoteAndStrokesAreKept() throws Exception {
        // With -1 a fresh book opens at page 1, so the bookmark added next is on page 1; its id is
        // checked at the end as the book id followed by 1.
        ActivityController<ReadActivityPhone> controller = openBook(ReadActivityPhone.class, -1);
        ReadActivityPhone activity = controller.get();
        PdfPageView reader = ReaderManager.getInstance().getPageView();
        String user = SessionManager.getInstance().getUserId();

        // bookmark page 1 with a name
        activity.toggleBookmark();
        // The latest dialog is read right after toggleBookmark, so no other dialog may open in
        // between.
        Dialog markDialog = ShadowDialog.getLatestDialog();
        ((EditText) markDialog.findViewById(R.id.edit_addmark)).setText("第一课");
        markDialog.findViewById(R.id.rd_note_dialog_edit_ok).performClick();

        // a note on page 3: the reader's note button, a tap, the text
        reader.goToPage(3);
        assertTrue(activity.noteItem.getContentView().isShown());
        activity.noteItem.getContentView().performClick();
        Rect page = reader.getPageRect(3);
        // After the note button is pressed, a tap at the page centre picks where the note goes and
        // opens the note editor.
        tap(reader, page.centerX(), page.centerY());
        Dialog noteDialog = ShadowDialog.getLatestDialog();
        ((RichEditor) noteDialog.findViewById(R.id.rd_note_dialog_edit)).setText("课后复习");
        noteDialog.findViewById(R.id.rd_note_dialog_edit_ok).performClick();
        // The loop keeps the last row returned; on a book with a single note, that row is this
        // note.
        ResourceBean note = null;
        for (ResourceBean r : BookDatabase.getInstance().queryNoteResources(user, BOOK, "1")) {
            note = r;
        }
        assertNotNull(note);
        // The note's text is kept as a UTF-8 file at the row's local path, under the resource
        // cache dir.
        assertEquals("课后复习", new String(Files.readAllBytes(new File(SessionManager.getInstance().getResourceCacheDir() + note.getLoacl_path()).toPath()), StandardCharsets.UTF_8));
        // The position string must start with this prefix for the note on page 3, and parseRect
        // reads the icon rectangle out of the same string.
        assertTrue(note.getOri_tree_pos().startsWith("a,002,"));
        activity.showAnnotItem.getContentView().performClick(); // 显示: the page's annotations show
        // The stored PDF rectangle is mapped to page 3's display coordinates, and the annotation
        // found at its centre must carry the note's id; this ties the page icon to the database
        // row.
        RectF icon = reader.pdfRectToDisplay(ResourceOpener.parseRect(note.getOri_tree_pos()), 3);
        assertTrue(reader.getAnnotData(reader.findAnnotAt(3, new PointF(icon.centerX(), icon.centerY()))).getContent().contains(note.getId()));

        // highlighter: a stroke, wiped by the highlighter's own eraser
        activity.highlightItem.getContentView().performClick();
        // A horizontal stroke 80 px below the page top, 20 px in from either edge.
        drag(reader, page.left + 20, page.top + 80, page.right - 20, page.top + 80);
        assertEquals(1, reader.getMarks(3).size());
        activity.highlightEraser.performClick();
        // The vertical eraser drag runs from top+60 to top+100 at the page centre, so it crosses
        // the stroke at top+80 and removes it.
        drag(reader, page.centerX(), page.top + 60, page.centerX(), page.top + 100);
        assertEquals(0, reader.getMarks(3).size());

        // pen: a stroke and a line, the line erased again
        activity.enterPenMode();
        // A three-point freehand stroke near the top left, which the later eraser drag never
        // reaches.
        drag(reader, page.left + 20, page.top + 20, page.left + 60, page.top + 40, page.left + 100, page.top + 30);
        activity.penLine.performClick();
        drag(reader, page.left + 20, page.bottom - 40, page.right - 20, page.bottom - 40);
        activity.penEraser.performClick();
        // The vertical eraser drag from bottom-60 to bottom-20 crosses the line at bottom-40, so
        // only the freehand stroke is left, hence one mark.
        drag(reader, page.centerX(), page.bottom - 60, page.centerX(), page.bottom - 20);
        assertEquals(1, reader.getMarks(3).size());

        // leaving: the first back leaves the pen, the second saves and closes
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // Pause, stop and destroy run the reader's teardown before the files are read.
        controller.pause().stop().destroy();

        List<MarkBean> marks = BookDatabase.getInstance().queryMarks(user, BOOK);
        assertEquals(1, marks.size());
        assertEquals("第一课", marks.get(0).getMark_name());
        assertEquals(BOOK + "1", marks.get(0).getId());
        // ISO-8859-1 maps every byte to one char, so the FDF text can be searched even where its
        // bytes are not valid UTF-8.
        String fdf = new String(Files.readAllBytes(new File(SessionManager.getInstance().getResourceCacheDir()
                + SessionManager.getInstance().buildAnnotPath(BOOK) + BOOK + ".fdf").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(fdf.contains("/Subtype /Ink /Page 3"));
        // The erased line must not reach the file, while the freehand stroke is written as Ink on
        // page 3.
        assertFalse(fdf.contains("/Subtype /Line"));

        // the tablet reader offers note, pen and highlighter buttons; its pen and highlighter strokes are kept too
        RuntimeEnvironment.setQualifiers("sw800dp-w800dp-h1280dp-port");
        ActivityController<ReadActivity> tablet = openBook(ReadActivity.class, 2);
        ReadActivity pad = tablet.get();
        reader = ReaderManager.getInstance().getPageView();
        assertTrue(pad.noteItem.getContentView().isShown());
        page = reader.getPageRect(2);
        // A pen stroke first, then a highlighter stroke; the checks at the end tell them apart by
        // opacity and width.
        pad.inkItem.getContentView().performClick();
        drag(reader, page.left + 20, page.top + 20, page.left + 60, page.top + 40);
        pad.lightItem.getContentView().performClick();
        drag(reader, page.left + 20, page.top + 80, page.right - 20, page.top + 80);
        // notes land where they were tapped (beside an icon they would cover), also on a page that already has one
        for (int y : new int[] {page.top + 150, page.top + 300}) {
            pad.noteItem.getContentView().performClick();
            tap(reader, page.centerX(), y);
            noteDialog = ShadowDialog.getLatestDialog();
            ((RichEditor) noteDialog.findViewById(R.id.rd_note_dialog_edit)).setText("第二页");
            noteDialog.findViewById(R.id.rd_note_dialog_edit_ok).performClick();
            for (ResourceBean r : BookDatabase.getInstance().queryNoteResources(user, BOOK, "1")) {
                note = r;
            }
            icon = reader.pdfRectToDisplay(ResourceOpener.parseRect(note.getOri_tree_pos()), 2);
            // For example, a tap at top+150 with an icon 40 px high passes only if the icon centre
            // lies between top+110 and top+190.
            assertTrue(icon.toString(), Math.abs(icon.centerY() - y) < icon.height()); // in the tapped row, or moved aside within it
        }
        pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tablet.pause().stop().destroy();
        fdf = new String(Files.readAllBytes(new File(SessionManager.getInstance().getResourceCacheDir()
                + SessionManager.getInstance().buildAnnotPath(BOOK) + BOOK + ".fdf").toPath()), StandardCharsets.ISO_8859_1);
        // The page-3 stroke from the phone session must still be in the file after the tablet
        // session.
        assertTrue(fdf.contains("/Subtype /Ink /Page 3"));
        // (?s) lets the match cross lines, and [^>]* keeps /CA and /BS before the next '>' after
        // /Page 2, within one entry: opacity 1.00 and width 4.00 for the pen.
        assertTrue(fdf, fdf.matches("(?s).*/Subtype /Ink /Page 2 [^>]*/CA 1.00 /BS << /W 4.00 >>.*"));
        // The highlighter stroke is the half-opaque, 10-wide Ink entry on the same page.
        assertTrue(fdf, fdf.matches("(?s).*/Subtype /Ink /Page 2 [^>]*/CA 0.50 /BS << /W 10.00 >>.*"));
    }
}
