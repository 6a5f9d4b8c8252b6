/*
 * Gives every reader test the same starting state, plus the gestures and waits the tests share.
 * Before each test it clears the sdk's singletons and starts SzjcSdk against the server from
 * ServerStandIn. It then signs a user in and downloads the book, waiting until the download is
 * marked done and the book's sync session has ended. Tests call openBook to start a reader and
 * drive it with tap, drag and swipeLeft, which dispatch MotionEvents and then idle the main
 * looper. Background work posts its results to the main looper, and waitFor keeps running that
 * looper until a condition holds.
 */
package com.dorlavio.szjc.sdk.read;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.download.BookDownloadInfo;
import com.dorlavio.szjc.sdk.download.BookDownloadTask;
import com.dorlavio.szjc.sdk.download.DownloadManager2;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvalix.frame.pdf.ReaderManager;

import com.dorlavio.szjc.sdk.event.IndexState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

import stubs.server.ServerStandIn;

/**
 * The app as a reader meets it: the sdk started against the server stand-in, a signed-in user and
 * a downloaded book on the shelf (1001001, with its resources in the PDF and its chapters).
 */
public abstract class ReaderTestSupport {
    /**
     * Started once when the class loads, shared by all tests, and reset before each one.
     */
    protected static final String SERVER = ServerStandIn.start();
    protected static final String BOOK = "1001001";
    protected Application app;

    @Before
    public void startWithABookOnTheShelf() throws Exception {
        ServerStandIn.reset();
        // Clears each singleton's static instance field so that it is rebuilt for this test; a
        // class with no field named instance makes getDeclaredField throw.
        for (Class<?> c : new Class<?>[]{SessionManager.class, BookDatabase.class, DownloadManager2.class, ReaderManager.class,
                com.dorlavio.szjc.sdk.download.DownloadManager.class, com.dorlavio.szjc.sdk.sync.DownloadManager.class, com.dorlavio.szjc.sdk.read.mark.MarkManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // the disk has room for the downloads
        SzjcSdk.init(app, SERVER, "reader-test");
        // The subject tools keep the folders of the first application they saw (work left over from the
        // test before may ask for them); each test's application has new ones.
        com.dorlavio.szjc.subject.tools.SubjectToolsManager.setContext(app);
        for (String name : new String[]{"rootDir", "externalRootDir"}) {
            Field f = com.dorlavio.szjc.subject.tools.SubjectToolsManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        signIn("student01", "pass5678");
        SyncEnd syncEnd = new SyncEnd();
        // Registered before the download starts, so the sync-end event cannot be missed.
        EventBus.getDefault().register(syncEnd);
        SessionManager.useCache = false; // the reader took the book alone (ResChoiceDialog): its resources stay on the server
        BookDownloadInfo info = new BookDownloadInfo();
        info.setName(BOOK);
        DownloadManager2.getInstance().addTask(BOOK, new BookDownloadTask(app, info));
        // The book counts as downloaded once its row has status 1.
        waitFor(() -> {
            BookBean b = BookDatabase.getInstance().getBook(BOOK);
            return b != null && b.getDownload_status() == 1;
        });
        // a finished download syncs the book's marks, annotations and resources
        waitFor(() -> syncEnd.done);
        // Unregistered so this subscriber does not hear events from later tests.
        EventBus.getDefault().unregister(syncEnd);
    }

    /** Hears the end of the book's sync session (IndexState 2). */
    public static class SyncEnd {
        /**
         * volatile because the event may be delivered on another thread than the one that polls it
         * in waitFor.
         */
        volatile boolean done;

        @Subscribe
        public void onState(IndexState state) {
            // |= keeps done true once it is set; only state 2 for this book counts, so events for
            // other books are ignored.
            done |= state.getIndex() == 2 && BOOK.equals(state.label);
        }
    }

    private void signIn(String name, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/LoginServlet").openConnection();
        c.setDoOutput(true);
        // The password field is the Base64 of the name and password joined together; URL encoding
        // stops +, / and = from being read as form syntax.
        String pwd = Base64.getEncoder().encodeToString((name + password).getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("clientid=reader-test&username=" + name + "&password=" + URLEncoder.encode(pwd, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // The reply's result object supplies ticket, code and userid, which are passed to
        // SzjcSdk.isDownloaded, and it must return true.
        JsonObject r = JsonParser.parseReader(new java.io.InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("result");
        assertTrue(SzjcSdk.isDownloaded(r.get("ticket").getAsString(), r.get("code").getAsString(), r.get("userid").getAsString()));
    }

    /** Opens the book from the shelf's activity (SzjcSdk.openBook) and starts the reader it launches. */
    protected <T extends Activity> ActivityController<T> openBook(Class<T> reader, int page) throws Exception {
        // A plain Activity serves as the shelf, so the intent that SzjcSdk.openBook starts can be
        // read from it.
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        SzjcSdk.openBook(shelf, BOOK, page);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        // Fails if the sdk picked the other reader for the current screen configuration.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(reader.getName()));
        // setup takes the reader through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(reader, intent).setup();
        // Waits until the reader has registered a page view whose document state is non-zero.
        waitFor(() -> ReaderManager.getInstance().getPageView() != null && ReaderManager.getInstance().getPageView().getDocState() != 0);
        return controller;
    }

    /** Shows the tablet reader's resource list and adds a photo from the gallery to it under a name. */
    protected static com.dorlavio.szjc.sdk.bean.ResourceBean addPhoto(com.dorlavio.szjc.sdk.read.activity.ReadActivity activity, String name) {
        activity.resListItem.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.dorlavio.szjc.sdk.read.fragment.ResListFragment list = (com.dorlavio.szjc.sdk.read.fragment.ResListFragment)
                activity.getSupportFragmentManager().findFragmentByTag("resList");
        // A solid blue 64x48 PNG serves as the photo's content.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.BLUE);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
        // Registers the PNG bytes under the content URI, so the fragment can read them through the
        // content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
        // Calls onActivityResult directly with request code 1, as if the gallery had returned the
        // picture.
        list.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        android.app.Dialog nameDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) nameDialog.findViewById(com.dorlavio.szjc.sdk.R.id.edit_addmark)).setText(name);
        nameDialog.findViewById(com.dorlavio.szjc.sdk.R.id.positiveButton).performClick();
        android.widget.ListView rows = (android.widget.ListView) list.getView().findViewById(com.dorlavio.szjc.sdk.R.id.lv_myresource);
        // The new photo is taken to be the last row of the list.
        return (com.dorlavio.szjc.sdk.bean.ResourceBean) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1);
    }

    /** The annotation on a page of the open PDF (the PDF SDK's page holds them) whose content holds text, or null. */
    protected static com.zaltero.sdk.pdf.annots.Annot annotWith(com.velvalix.frame.pdf.view.PdfPageView reader, int page, String text) throws Exception {
        com.zaltero.sdk.pdf.PDFPage p = reader.getPdfPage(page);
        com.zaltero.sdk.pdf.annots.Annot found = null;
        // Keeps the last match, so when several annotations hold the text, the one with the
        // highest index wins.
        for (int i = 0; i < p.getAnnotCount(); i++) {
            if (p.getAnnot(i).getContent().contains(text)) found = p.getAnnot(i);
        }
        return found;
    }

    /** A leftward swipe across the page (the reader turns to the next page). */
    protected static void swipeLeft(android.view.View view) {
        long t = android.os.SystemClock.uptimeMillis();
        // Starts at 80% of the width and moves left by 30% twice: on a 1000 px view, x goes 800,
        // 500, 200 at mid height within 20 ms.
        float y = view.getHeight() / 2f, x = view.getWidth() * 0.8f, dx = view.getWidth() * 0.3f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, x - dx, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, x - 2 * dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap at a display point of the view, confirmed as a single tap. */
    protected static void tap(android.view.View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms of idle lets delayed messages run, including the single-tap confirmation posted
        // after the double-tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** A drag through the display points (x0, y0, x1, y1, ...). */
    protected static void drag(android.view.View view, float... xy) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last pair is UP and the rest are MOVE; a single point
            // gives only a DOWN.
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == xy.length - 2 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            // Event time grows 40 ms per point because i steps by 2, so three points fall at 0, 40
            // and 80 ms.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, action, xy[i], xy[i + 1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the resource icon of the page whose content names the title (the reader opens it through ResourceOpener). */
    protected static void tapTitled(com.velvalix.frame.pdf.view.PdfPageView reader, int page, String title) throws Exception {
        com.zaltero.sdk.pdf.annots.Annot found = annotWith(reader, page, title);
        assertTrue(title, found != null);
        android.graphics.RectF r = reader.pdfRectToDisplay(reader.getAnnotRect(found), page);
        tap(reader, r.centerX(), r.centerY());
    }

    /** The next Activity the given one starts, waiting for it. */
    protected static Intent startedBy(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper until the condition holds (background work posts to it), at most 20 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The deadline is checked before each pass, so a condition that never holds fails with
            // timed out instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post to the main looper.
            Thread.sleep(20);
        }
        // One more idle after the condition holds runs whatever the last step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
