package com.dorlavio.szjc.subject.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.subject.tools.activity.STWebGGBActivity;
import com.dorlavio.szjc.subject.tools.resource.ResourceTool;
import com.dorlavio.szjc.subject.tools.resource.UpdateDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.ServerStandIn;

/** J9: the tool version check against the server's version.json, then the tool update: download, move, unzip. */
@RunWith(RobolectricTestRunner.class)
public class SubjectToolsTest {

    @Test
    public void anOutdatedToolIsDownloadedMovedAndUnzipped() throws Exception {
        String server = ServerStandIn.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // the host disk has room for the download
        // as ResourceOpener sets it up for a plain http resource host
        SubjectToolsManager.init(activity, server + "/ST_URL", "ftp_url");
        SubjectToolsManager.getPrefs().edit().putString(SubjectToolsManager.version1003Key, "1").commit();

        final AtomicReference<String> answer = new AtomicReference<>();
        SubjectToolsManager.checkVersion(activity, server + "/pub_cloud/110/version.json", "1003", new SubjectToolsManager.VersionListener() {
            @Override
            public void onUpdateNeeded(String appId) {
                answer.set("update " + appId);
                UpdateDialog.updateTools(activity, null, appId, null);
            }

            @Override
            public void onUpToDate() {
                answer.set("up to date");
            }
        });

        File card = new File(activity.getFilesDir(), "pepedu/resource/pub_cloud/110/cardtool/index.html");
        long until = System.currentTimeMillis() + 20000;
        while (!card.exists() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("update 1003", answer.get());
        assertTrue(card.exists());
        assertTrue(new File(card.getParentFile(), "card.js").exists());
    }

    /** J10: a .ggb resource goes as Base64 into the GGB tool's page, which STWebGGBActivity then loads. */
    @Test
    public void aGgbFileIsPutIntoTheGgbPageAndShown() throws Exception {
        String server = ServerStandIn.start();
        Activity book = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        SubjectToolsManager.init(book, server + "/ST_URL", "ftp_url");
        File ggb = new File(book.getCacheDir(), "triangle.ggb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ggb))) {
            zip.putNextEntry(new ZipEntry("geogebra.xml"));
            zip.write("<geogebra format=\"5.0\"/>".getBytes("UTF-8"));
        }
        File page = new File(SubjectToolsManager.getRootDir() + "resource/pub_cloud/110/data/ggb_index.html");

        // the first opening finds no GGB tool yet: it is fetched and unzipped
        openGgb(book, ggb, page);
        long until = System.currentTimeMillis() + 20000;
        while (!page.exists() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(shadowOf(book).getNextStartedActivity());
        // opening it again puts the file into the page and shows it
        openGgb(book, ggb, page);
        byte[] bytes = new byte[(int) ggb.length()];
        try (FileInputStream in = new FileInputStream(ggb)) {
            assertEquals(bytes.length, in.read(bytes));
        }
        String html = new String(java.nio.file.Files.readAllBytes(page.toPath()), "UTF-8");
        assertTrue(html.contains("\"ggbBase64\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\""));

        Intent intent = shadowOf(book).getNextStartedActivity();
        STWebGGBActivity activity = Robolectric.buildActivity(STWebGGBActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.ggb_web));
        assertEquals("file:" + page.getPath(), web.getLastLoadedUrl());
        assertTrue(web.getLastAdditionalHttpHeaders().containsKey("DeviceId"));
    }

    /** What ResourceOpener does for a .ggb resource once the GGB tool (1001, always current) is checked. */
    private static void openGgb(final Activity context, File ggb, final File page) {
        ResourceTool.setCallback(new ResourceTool.SaveCallback() {
            @Override
            public void onDone() {
                if (page.exists()) {
                    Intent intent = new Intent(context, STWebGGBActivity.class);
                    intent.putExtra("url", "file:" + page.getPath());
                    context.startActivity(intent);
                }
            }
        });
        ResourceTool.saveResource(context, "pub_cloud/110/data/ggb_index.html", ggb.getPath());
    }
}
