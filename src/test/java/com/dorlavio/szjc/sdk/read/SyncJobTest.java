/*
 * Checks that syncing uploads a reader's bookmark, ink annotation and own photo to the user's
 * server storage, and that the transfer list tracks them. The first test puts the work in place
 * through the app's stores and opens the book. It then waits for the sync's end event and reads
 * each uploaded item back over HTTP. The second test fills the transfer list with two running
 * downloads. It checks that a pause flag set from a row stays keyed to that row's resource after
 * the row above it is removed.
 */
package com.dorlavio.szjc.sdk.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadConstants;
import com.dorlavio.szjc.sdk.download.DownloadUrlBuilder;
import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.dia.TransListDia;
import com.dorlavio.szjc.sdk.read.mark.MarkManager;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.model.FdfDocument;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;

/**
 * The reader's sync takes the user's bookmark, strokes (.fdf) and own photo to the user's server
 * storage, and the transfer list shows the photo done. The work is put in place through the app's
 * stores (the paths that make it are MarksNotesAnnotationsJobTest's and ResourceListJobTest's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
public class SyncJobTest extends ReaderTestSupport {

    @Test
    public void syncUploadsTheReadersWorkAndTheTransferListShowsIt() throws Exception {
        SessionManager sm = SessionManager.getInstance();
        // One ink stroke on page 3, written to the book's local .fdf file; the later check looks
        // for "/Subtype /Ink /Page 3" in the uploaded copy.
        FdfDocument.Mark ink = new FdfDocument.Mark();
        ink.subtype = FdfDocument.INK;
        ink.page = 3;
        ink.points = new float[]{120, 600, 180, 640};
        new FdfDocument(sm.getResourceCacheDir() + sm.buildAnnotPath(BOOK) + BOOK + ".fdf").write(Collections.singletonList(ink));
        // a photo of the user's own in the book's list, as ResListFragment stores one
        ResourceBean photo = new ResourceBean();
        // The millisecond suffix gives the photo a new id on each run, so it does not clash with
        // rows kept from earlier runs.
        photo.setId("3" + System.currentTimeMillis());
        photo.setTb_id(BOOK);
        photo.setUser_id(sm.getUserId());
        photo.setTitle("板书");
        photo.setResource_type(DownloadConstants.RESOURCE_TYPE_1);
        photo.setResourcePosition(DownloadConstants.POSITION_1);
        photo.setResource_status(1);
        photo.setFile_format(".png");
        // Stored paths are relative; the cache directory is put in front of them when the file is
        // made on disk.
        photo.setLoacl_path(sm.getResUserPath() + photo.getId() + ".png");
        photo.setFile_path(photo.getLoacl_path());
        // The user resource directory must exist before the file can be written into it.
        new File(sm.getResourceCacheDir() + sm.getResUserPath()).mkdirs();
        Files.write(new File(sm.getResourceCacheDir() + photo.getLoacl_path()).toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Stores the photo row so the sync finds it among the book's resources.
        BookDatabase.getInstance().upsertResource(photo);

        ReadActivity activity = openBook(ReadActivity.class, -1).get();
        // Bookmarks the current page as "复习", the name the check on the uploaded bookmark file
        // looks for.
        MarkManager.getInstance(null).addOrUpdateMark(ReaderManager.getInstance().getPageView().getCurrentPage(), "复习", BOOK);
        SyncEnd end = new SyncEnd();
        // The listener is registered before the sync starts, so an end event posted at once is not
        // missed.
        EventBus.getDefault().register(end);
        activity.syncAnnots();
        waitFor(() -> end.done);
        // Unregistered so the listener does not stay on the shared default bus for later tests.
        EventBus.getDefault().unregister(end);

        // The first user-host device is the base for building file URLs on the server.
        DeviceEntity userHost = sm.getDeviceList(HostType.UserHost).get(0);
        assertTrue(get(DownloadUrlBuilder.buildFileUrl(userHost, sm.getTextBookmarkPath(BOOK))).contains("\"mark_name\":\"复习\""));
        assertTrue(get(DownloadUrlBuilder.buildFileUrl(userHost, sm.buildAnnotPath(BOOK) + BOOK + ".fdf")).contains("/Subtype /Ink /Page 3"));
        assertTrue(serverList().contains(photo.getId()));

        TransListDia.newInstance(BOOK).show(activity.getSupportFragmentManager(), "Trans");
        shadowOf(Looper.getMainLooper()).idle();
        TransListDia transfers = (TransListDia) activity.getSupportFragmentManager().findFragmentByTag("Trans");
        // Falls back to the dialog window's decor view when the fragment has no view of its own.
        TabLayout tabs = (TabLayout) (transfers.getView() != null ? transfers.getView() : transfers.getDialog().getWindow().getDecorView()).findViewById(R.id.tab);
        // The tab at index 2 is the finished tab; a count of 1 means the photo is the one
        // completed transfer.
        assertEquals("已完成(1)", tabs.getTabAt(2).getText().toString());
    }

    /** A resource's pause flag in the transfer list stays with it when the rows above it go. */
    @Test
    public void transferListPauseStaysWithItsResource() throws Exception {
        ResourceBean first = downloading("第一课");
        ResourceBean second = downloading("第二课");
        // A bare FragmentActivity only hosts the dialog; no book is opened.
        android.support.v4.app.FragmentActivity activity = org.robolectric.Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        TransListDia.newInstance(BOOK).show(activity.getSupportFragmentManager(), "Trans");
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) ((android.support.v4.view.ViewPager) ((TransListDia) activity.getSupportFragmentManager()
                .findFragmentByTag("Trans")).getDialog().findViewById(R.id.download_viewpager_cb)).getChildAt(1).findViewById(R.id.rv);
        // One row for each of the two running downloads.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.iv_download_pause).performClick(); // the first one paused
        // The pause flag is stored under the resource id, not under the row position.
        assertTrue(com.velvalix.frame.storage.prefs.PreferenceStore.get(first.getId(), false));
        rows.getChildAt(0).findViewById(R.id.iv_download_delete).performClick(); // and taken off
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getChildCount());
        // After the delete, the second resource has moved into row 0, so its flag must be set
        // under its own id.
        rows.getChildAt(0).findViewById(R.id.iv_download_pause).performClick(); // the second one, now in the first row, paused
        assertTrue(com.velvalix.frame.storage.prefs.PreferenceStore.get(second.getId(), false));
    }

    /** A resource of the book whose download is running. */
    private static ResourceBean downloading(String title) {
        ResourceBean bean = new ResourceBean();
        // nanoTime keeps the two ids apart even when both are made in the same millisecond.
        bean.setId("5" + System.nanoTime());
        bean.setTb_id(BOOK);
        bean.setUser_id(SessionManager.getInstance().getUserId());
        bean.setTitle(title);
        bean.setFile_format(".mp4");
        bean.setResource_type(DownloadConstants.RESOURCE_TYPE_1);
        // Marked as in progress so it is listed among the running downloads.
        bean.setResource_status(DownloadConstants.STATE_PROGRESS);
        BookDatabase.getInstance().upsertResource(bean);
        return bean;
    }

    private static String serverList() throws Exception {
        // Setting doOutput and writing a body makes HttpURLConnection send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/saas/resuser/list.json").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // A form-encoded body; the access token is URL-encoded so any reserved characters in
            // it survive.
            out.write(("tbId=" + BOOK + "&access_token=" + URLEncoder.encode(SessionManager.getInstance().getAccessToken(), "UTF-8")).getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return read(in);
        }
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return read(in);
        }
    }

    private static String read(InputStream in) {
        // The "\A" delimiter makes the whole stream one token; an empty stream returns "" instead
        // of throwing.
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
