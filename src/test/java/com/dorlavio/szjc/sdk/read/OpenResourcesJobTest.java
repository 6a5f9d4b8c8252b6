/*
 * Robolectric tests that open the sample book in ReadActivityPhone and tap resource annotations on
 * its pages by title, checking which activity each tap starts and what that activity loads. The
 * first test covers the book's own resources, most of them fetched from the server: a reading
 * whose audio turns pages as it plays or is seeked, an HTML animation, a picture, a streamed
 * video, an exercise PDF and a text note. The second appends an incremental update to the book's
 * PDF that reorders its page tree and checks that the resources move with the pages. The third
 * places the user's own video and PDF from the resource cache dir. The shared helpers tap an
 * annotation's centre in display coordinates, seek the audio player's SeekBar, start
 * PlayerActivity to capture the data source its media player opened, and take the next started
 * intent. ReaderManager's page view and ShadowMediaPlayer's info provider are shared static state
 * that each helper reads or replaces.
 */
package com.dorlavio.szjc.sdk.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.bean.PepContent;
import com.dorlavio.szjc.sdk.player.HtmlPlayer;
import com.dorlavio.szjc.sdk.player.PlayerActivity;
import com.dorlavio.szjc.sdk.player.view.PhotoShowActivity;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.read.activity.ReadResPdfActivity;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.zaltero.sdk.pdf.annots.Annot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

/** Opening resources: the book's own (not downloaded: fetched from the server) and ones placed on the page. */
@RunWith(RobolectricTestRunner.class)
public class OpenResourcesJobTest extends ReaderTestSupport {

    @Test
    public void theBooksResourcesOpenFromThePage() throws Exception {
        // Every media source reports a duration of 10 000 ms and no preparation delay, so the
        // reading's audio can play inside the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ReadActivityPhone activity = openBook(ReadActivityPhone.class, -1).get();
        PdfPageView reader = ReaderManager.getInstance().getPageView();
        activity.showAnnotItem.getContentView().performClick(); // 显示资源

        // page 1: the reading, which turns the pages along: at 1 s to page 2, at 2 s to page 3
        tapResource(reader, 1, "课文朗读");
        assertEquals(View.VISIBLE, activity.audioPlayer.getVisibility());
        // Ten idles of 250 ms advance the main looper by 2.5 s in small steps, so the page-turn
        // checks run past both the 1 s and the 2 s points.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals(3, reader.getCurrentPage());
        // seeking on turns no page past the last one reached; seeking back to 1.5 s is page 2, to 2.5 s page 3
        seek(activity.audioPlayer, 5000);
        assertEquals(3, reader.getCurrentPage());
        seek(activity.audioPlayer, 1500);
        assertEquals(2, reader.getCurrentPage());
        seek(activity.audioPlayer, 2500);
        assertEquals(3, reader.getCurrentPage());
        // Stopped before the next resource is tapped.
        activity.audioPlayer.stopPlayback();

        // page 3: the animation, an HTML page, is looked up on the server and shown online
        tapResource(reader, 3, "古诗动画");
        // Each intent is taken from the activity's queue of started intents, so every tap is
        // checked against the intent it caused.
        Intent html = nextStarted(activity);
        assertEquals(HtmlPlayer.class.getName(), html.getComponent().getClassName());
        // The url is passed as the failure message, so a mismatch shows what was actually built.
        assertTrue(html.getStringExtra("url"), html.getStringExtra("url").endsWith("/pub_cloud/40/1001001/1001001_02/gushi/index.html"));
        HtmlPlayer page = Robolectric.buildActivity(HtmlPlayer.class, html).setup().get();
        // Building HtmlPlayer from the intent and reading its WebView's last loaded url shows the
        // url is loaded as given.
        assertEquals(html.getStringExtra("url"), shadowOf(findWebView(page)).getLastLoadedUrl());

        // page 4: the picture, shown by the photo viewer from the server
        reader.goToPage(4);
        tapResource(reader, 4, "生字卡片");
        Intent photo = nextStarted(activity);
        assertEquals(PhotoShowActivity.class.getName(), photo.getComponent().getClassName());
        String url = photo.getStringArrayListExtra("mImages").get(0);
        // read() returns -1 only at end of stream, so any byte read proves the url serves content.
        assertTrue(new URL(url).openStream().read() >= 0);
        PhotoShowActivity viewer = Robolectric.buildActivity(PhotoShowActivity.class, photo).setup().get();
        // The index 1/1 shows the viewer received exactly one picture.
        assertEquals("1/1", ((android.widget.TextView) viewer.findViewById(R.id.tv_index)).getText().toString());

        // page 2: the video streams from the server, the exercise PDF opens from it, the note is fetched and shown
        reader.goToPage(2);
        tapResource(reader, 2, "识字微课");
        Intent video = nextStarted(activity);
        assertEquals(PlayerActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("url"), video.getStringExtra("url").contains("resId=r1001001_4"));
        // The player must open the same url the intent carries, with no local copy used in its
        // place.
        assertEquals(DataSource.toDataSource(video.getStringExtra("url")), played(video));
        tapResource(reader, 2, "识字练习");
        assertTwoPagePdfOpens(nextStarted(activity));
        tapResource(reader, 2, "学习提示");
        // The note is fetched before its dialog opens, so the test waits for a showing dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("学习提示", ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rd_note_dialog_edit)).getText().toString().trim());
        // The fetched note is also kept on disk under the resource dir, inside the book's folder.
        assertTrue(new File(SessionManager.getInstance().getResourceDir() + "/" + BOOK + "/1001001_01/tishi.txt").isFile());
    }

    @Test
    public void theBooksResourcesFollowThePageTreeOfAnUpdatedPdf() throws Exception {
        // an incremental update swaps pages 3 and 4 in the page tree; their objects stay where they are in the file
        File book = new File(SessionManager.getInstance().getPub51Dir() + BOOK + "/" + BOOK + ".pdf");
        // ISO-8859-1 maps each byte to exactly one char, so string lengths and indices equal byte
        // offsets, which the new xref entry and startxref need.
        String text = new String(java.nio.file.Files.readAllBytes(book.toPath()), "ISO-8859-1");
        // Captures the Kids list and the Count of object 2, which must be laid out exactly this
        // way for the update to be built.
        java.util.regex.Matcher tree = java.util.regex.Pattern.compile("2 0 obj\\n<< /Type /Pages /Kids \\[(.*?)\\] /Count (\\d+)").matcher(text);
        java.util.regex.Matcher size = java.util.regex.Pattern.compile("/Size (\\d+)").matcher(text);
        // The offset after the first startxref is used as /Prev, chaining the new trailer to the
        // existing cross-reference data.
        java.util.regex.Matcher prev = java.util.regex.Pattern.compile("startxref\\n(\\d+)").matcher(text);
        assertTrue(tree.find() && size.find() && prev.find());
        // Splitting on 0 R leaves just the object numbers, for example 3 0 R 4 0 R 5 0 R gives 3,
        // 4 and 5.
        java.util.List<String> kids = new java.util.ArrayList<>(java.util.Arrays.asList(tree.group(1).trim().split("\\s*0 R\\s*")));
        // Swaps the entries at zero-based list indices 3 and 4; the page objects themselves are
        // not touched.
        java.util.Collections.swap(kids, 3, 4);
        String pages = "2 0 obj\n<< /Type /Pages /Kids [" + String.join(" 0 R ", kids) + " 0 R] /Count " + tree.group(2) + " >>\nendobj\n";
        // Opened in append mode, so every original byte and offset stays valid.
        try (FileOutputStream out = new FileOutputStream(book, true)) {
            // The xref subsection 2 1 holds one entry, for object 2, at offset text.length(),
            // where the appended object starts, written as a 10-digit offset, generation 00000 and
            // n. startxref then points just past that object, where this xref begins.
            out.write((pages + "xref\n2 1\n" + String.format("%010d 00000 n \n", text.length()) + "trailer\n<< /Size " + size.group(1)
                    + " /Root 1 0 R /Prev " + prev.group(1) + " >>\nstartxref\n" + (text.length() + pages.length()) + "\n%%EOF\n").getBytes("ISO-8859-1"));
        }
        openBook(ReadActivityPhone.class, -1);
        PdfPageView reader = ReaderManager.getInstance().getPageView();
        // After the swap each title must be found on the page its object now fills in the page
        // tree.
        assertNotNull(annotWith(reader, 3, "生字卡片"));
        assertNotNull(annotWith(reader, 4, "古诗动画"));
    }

    @Test
    public void placedVideoAndPdfOpenInTheirPlayers() throws Exception {
        ReadActivityPhone activity = openBook(ReadActivityPhone.class, -1).get();
        PdfPageView reader = ReaderManager.getInstance().getPageView();
        // Shows the annotations directly, without going through the activity's menu item.
        reader.setAnnotVisible(true);
        String dir = SessionManager.getInstance().getResourceCacheDir();
        // Both files sit under the resource cache dir, and place() refers to them by paths
        // relative to it.
        File video = new File(dir + "u/clip.mp4");
        File pdf = new File(dir + "u/sheet.pdf");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            // A four-byte file; only its path is compared with what the player opens.
            out.write(new byte[]{0, 0, 0, 24});
        }
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // A minimal two-object file that assertTwoPagePdfOpens expects to open as two pages.
            out.write(("%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 300 400] >> endobj\n"
                    + "2 0 obj << /Type /Page /MediaBox [0 0 300 400] >> endobj\n%%EOF\n").getBytes("ISO-8859-1"));
        }
        // The two resources sit 300 and 500 display units below the page's top edge, so their tap
        // targets are apart.
        place(reader, "v1", "微课", "u/clip.mp4", 6, 300);
        place(reader, "p1", "练习", "u/sheet.pdf", 10, 500);

        tapResource(reader, 1, "微课");
        Intent player = nextStarted(activity);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // A placed video is opened from its local file path rather than from a url.
        assertEquals(DataSource.toDataSource(video.getPath()), played(player));

        tapResource(reader, 1, "练习");
        assertTwoPagePdfOpens(nextStarted(activity));
    }

    /**
     * Searches the player's view tree recursively and, for each SeekBar, sets the progress in
     * milliseconds and then calls onStopTrackingTouch as the end of a drag would; idling runs the
     * work that callback posts.
     */
    private static void seek(android.view.ViewGroup player, int millis) {
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i) instanceof android.widget.SeekBar) {
                android.widget.SeekBar bar = (android.widget.SeekBar) player.getChildAt(i);
                bar.setProgress(millis);
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                shadowOf(Looper.getMainLooper()).idle();
            } else if (player.getChildAt(i) instanceof android.view.ViewGroup) {
                seek((android.view.ViewGroup) player.getChildAt(i), millis);
            }
        }
    }

    private static void assertTwoPagePdfOpens(Intent sheet) throws Exception {
        assertEquals(ReadResPdfActivity.class.getName(), sheet.getComponent().getClassName());
        Robolectric.buildActivity(ReadResPdfActivity.class, sheet).setup();
        // A nonzero doc state marks the PDF load as done, and the page count then shows it opened
        // with both pages.
        waitFor(() -> ReaderManager.getInstance().getPageView().getDocState() != 0);
        assertEquals(2, ReaderManager.getInstance().getPageView().getPageCount());
    }

    /** Starts the player for the intent, lets its surface come up, and returns what it opened. */
    private static DataSource played(Intent intent) {
        // A one-element array lets the provider lambda hand the opened source back out.
        DataSource[] opened = new DataSource[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened[0] = source;
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // The SurfaceView is taken to be the first child of the activity layout's root view.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        android.view.SurfaceView surface = (android.view.SurfaceView) root.getChildAt(0);
        // The fake surface holder never creates a surface on its own, so its callbacks are called
        // directly to let the player open its source.
        for (android.view.SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        return opened[0];
    }

    /** A resource of the user's at a display height of page 1, as the resource list puts it there. */
    private static void place(PdfPageView reader, String id, String title, String path, int type, float y) {
        // The JSON of this PepContent, with restype 5 and page 1, becomes the annotation's data,
        // and type is passed through to addAnnot unchanged.
        PepContent content = new PepContent();
        content.setId(id);
        content.setTitle(title);
        content.setFilepath(path);
        content.setRestype(5);
        content.setPageNum(1);
        // The point is horizontally centred on page 1's display rect and y units below its top
        // edge.
        reader.addAnnot(1, new android.graphics.PointF(reader.getPageRect(1).centerX(), reader.getPageRect(1).top + y),
                GsonHelper.getInstance().toJson(content), type);
    }

    private static void tapResource(PdfPageView reader, int page, String title) throws Exception {
        // annotWith looks the annotation up by title on the given page, and a missing one fails
        // with the title as the message.
        Annot found = annotWith(reader, page, title);
        assertNotNull(title, found);
        // The annotation's PDF rect is converted to display coordinates for that page, and its
        // centre is tapped.
        RectF r = reader.pdfRectToDisplay(reader.getAnnotRect(found), page);
        tap(reader, r.centerX(), r.centerY());
    }

    private static android.webkit.WebView findWebView(android.app.Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is taken to be the first child of the activity's content view.
        return (android.webkit.WebView) content.getChildAt(0);
    }

    private static Intent nextStarted(android.app.Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so successive calls step through
        // the started intents in order.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
