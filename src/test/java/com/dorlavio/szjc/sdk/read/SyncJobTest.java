package com.dorlavio.szjc.sdk.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.DragEvent;
import android.widget.EditText;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.bean.ResourceBean;
import com.dorlavio.szjc.sdk.download.DownloadUrlBuilder;
import com.dorlavio.szjc.sdk.read.activity.ReadActivity;
import com.dorlavio.szjc.sdk.read.dia.TransListDia;
import com.dorlavio.szjc.sdk.read.fragment.ResListFragment;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.zaltero.sdk.pdf.annots.Annot;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * J10: the reader's sync takes the bookmark, the strokes and a placed photo to the user's server
 * storage; the transfer list shows the photo done; deleting it then also removes it on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
public class SyncJobTest extends ReaderTestSupport {

    @Test
    public void syncUploadsTheReadersWorkAndTheTransferListShowsIt() throws Exception {
        ReadActivity activity = openBook(ReadActivity.class, -1).get();
        PdfPageView reader = ReaderManager.getInstance().getPageView();
        activity.addBookmark();
        Dialog markDialog = ShadowDialog.getLatestDialog();
        ((EditText) markDialog.findViewById(R.id.edit_addmark)).setText("复习");
        markDialog.findViewById(R.id.positiveButton).performClick();
        Rect page = reader.getPageRect(1);
        activity.setupPenTools();
        drag(reader, page.left + 20, page.top + 20, page.left + 80, page.top + 50);
        reader.exitTool();
        reader.goToPage(3);
        ResourceBean photo = addPhoto(activity, "板书");
        ResListFragment list = (ResListFragment) activity.getSupportFragmentManager().findFragmentByTag("resList");
        list.getView().findViewById(R.id.resource_black_view).dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DROP).setX(page.centerX()).setY(page.centerY())
                .setClipData(ClipData.newPlainText(GsonHelper.getInstance().toJson(photo), photo.getTb_id())).build());
        shadowOf(Looper.getMainLooper()).idle();

        SyncEnd end = new SyncEnd();
        EventBus.getDefault().register(end);
        activity.syncAnnots();
        waitFor(() -> end.done);
        EventBus.getDefault().unregister(end);

        SessionManager sm = SessionManager.getInstance();
        DeviceEntity userHost = sm.getDeviceList(HostType.UserHost).get(0);
        assertTrue(get(DownloadUrlBuilder.buildFileUrl(userHost, sm.getTextBookmarkPath(BOOK))).contains("\"mark_name\":\"复习\""));
        assertTrue(get(DownloadUrlBuilder.buildFileUrl(userHost, sm.buildAnnotPath(BOOK) + BOOK + ".fdf")).contains("/Subtype /Ink"));
        assertTrue(serverList().contains(photo.getId()));

        TransListDia.newInstance(BOOK).show(activity.getSupportFragmentManager(), "Trans");
        shadowOf(Looper.getMainLooper()).idle();
        TransListDia transfers = (TransListDia) activity.getSupportFragmentManager().findFragmentByTag("Trans");
        TabLayout tabs = (TabLayout) (transfers.getView() != null ? transfers.getView() : transfers.getDialog().getWindow().getDecorView()).findViewById(R.id.tab);
        assertEquals("已完成(1)", tabs.getTabAt(2).getText().toString());

        // deleting the synced photo from the page removes it on the server as well
        reader.setAnnotVisible(true);
        Annot icon = annotWith(reader, 3, photo.getId());
        RectF shown = reader.pdfRectToDisplay(reader.getAnnotRect(icon), 3);
        long t = android.os.SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        reader.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 800, android.view.MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> !serverList().contains(photo.getId()));
    }

    private static String serverList() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/saas/resuser/list.json").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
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
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
