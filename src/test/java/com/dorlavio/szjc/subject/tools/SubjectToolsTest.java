/*
 * Opens a book in ReadActivityPhone through ReaderTestSupport, shows the page resources and taps
 * them by title, checking which activity each tap starts and which files the tool downloads write.
 * The first test forces card and evaluation tool updates by rolling their stored versions back to
 * "1". The second test places a user .ggb file on a page and follows it into the page
 * STWebGGBActivity loads. Fetches run in the background, so each step waits for the file it needs
 * before tapping again.
 */
package com.dorlavio.szjc.subject.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.dorlavio.szjc.sdk.bean.PepContent;
import com.dorlavio.szjc.sdk.player.HtmlPlayer;
import com.dorlavio.szjc.sdk.read.ReaderTestSupport;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.subject.tools.activity.STWebGGBActivity;
import com.velvalix.frame.json.GsonHelper;
import com.zalvobex.evaluatesdk.EvaluateActivity;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.view.PdfPageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The subject tools as the reader opens them: the card page, the tool updates and the GGB tool. */
@RunWith(RobolectricTestRunner.class)
public class SubjectToolsTest extends ReaderTestSupport {

    /** A card resource opens the card page; outdated card and evaluation tools are fetched to where the reader opens them. */
    @Test
    public void aCardOpensTheCardPageAndOutdatedToolsAreUpdated() throws Exception {
        ReadActivityPhone activity = openBook(ReadActivityPhone.class, -1).get();
        PdfPageView reader = ReaderManager.getInstance().getPageView();
        // Resources are switched on first; the taps below act on the resource items this shows.
        activity.showAnnotItem.getContentView().performClick(); // 显示资源
        reader.goToPage(2);

        // the first check keeps the server's tool versions: the card page (fetched with the book) opens at the card
        tapTitled(reader, 2, "识字卡片");
        Intent card = startedBy(activity);
        assertEquals(HtmlPlayer.class.getName(), card.getComponent().getClassName());
        // The extra is a local file path followed by "#" and the card's title, for example
        // ".../index.html#识字卡片", so the text before "#" is the card page file.
        String url = card.getStringExtra("url");
        assertTrue(url, url.endsWith("#识字卡片"));
        File cardPage = new File(url.substring(0, url.indexOf('#')));
        waitFor(cardPage::exists);
        HtmlPlayer player = Robolectric.buildActivity(HtmlPlayer.class, card).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + url, shadowOf(web).getLastLoadedUrl());

        // an outdated card tool: the update puts the new one where the card page is opened from
        for (File f : cardPage.getParentFile().listFiles()) assertTrue(f.delete());
        SubjectToolsManager.getPrefs().edit().putString(SubjectToolsManager.version1003Key, "1").commit();
        tapTitled(reader, 2, "识字卡片");
        waitFor(cardPage::exists);
        // The update writes the tool's files, card.js among them, back into the folder the card
        // page is opened from.
        assertTrue(new File(cardPage.getParentFile(), "card.js").exists());
        // The update shows a dialog. Waiting for it to close ensures the next tap is handled as a
        // normal opening.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        tapTitled(reader, 2, "识字卡片"); // the updated tool is current: the card page opens
        assertEquals(HtmlPlayer.class.getName(), startedBy(activity).getComponent().getClassName());

        // an outdated evaluation tool: the books it serves (its booklist.json) get their practice data again
        File practice = new File(SubjectToolsManager.getCloudDataDir(), BOOK + "/practice.json");
        assertTrue(practice.delete());
        SubjectToolsManager.getPrefs().edit().putString(SubjectToolsManager.version1004Key, "1").commit();
        tapTitled(reader, 2, "跟读评测");
        waitFor(practice::exists);
        // While the update runs, the tap starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        tapTitled(reader, 2, "跟读评测");
        assertEquals(EvaluateActivity.class.getName(), startedBy(activity).getComponent().getClassName());
    }

    /** A .ggb resource goes as Base64 into the GGB tool's page, which STWebGGBActivity then shows. */
    @Test
    public void aGgbResourceOpensInTheGgbPage() throws Exception {
        ReadActivityPhone activity = openBook(ReadActivityPhone.class, -1).get();
        PdfPageView reader = ReaderManager.getInstance().getPageView();
        activity.showAnnotItem.getContentView().performClick(); // 显示资源
        // the user's .ggb file, put on page 1 as the resource list puts it there
        File ggb = new File(SessionManager.getInstance().getResourceCacheDir() + "u/triangle.ggb");
        ggb.getParentFile().mkdirs();
        // The .ggb file is a zip holding a single geogebra.xml entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ggb))) {
            zip.putNextEntry(new ZipEntry("geogebra.xml"));
            zip.write("<geogebra format=\"5.0\"/>".getBytes("UTF-8"));
        }
        PepContent content = new PepContent();
        content.setId("g1");
        content.setTitle("三角形");
        content.setFilepath("u/triangle.ggb");
        content.setRestype(5);
        content.setPageNum(1);
        // The annotation sits at page 1's horizontal centre, 300 px below the page top, and
        // carries the content as JSON.
        reader.addAnnot(1, new android.graphics.PointF(reader.getPageRect(1).centerX(), reader.getPageRect(1).top + 300),
                GsonHelper.getInstance().toJson(content), 0);

        // the first opening finds no GGB tool yet: it is fetched and unzipped
        tapTitled(reader, 1, "三角形");
        // ggb_index.html in the cloud data dir is the page the unzipped GGB tool provides.
        File page = new File(SubjectToolsManager.getCloudDataDir(), "ggb_index.html");
        waitFor(page::exists);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // opening it again puts the file into the page and shows it
        tapTitled(reader, 1, "三角形");
        Intent intent = startedBy(activity);
        String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
        // The page embeds the whole .ggb file as NO_WRAP Base64, so the value stays on one line
        // inside the JSON string.
        assertTrue(html.contains("\"ggbBase64\":\"" + Base64.encodeToString(Files.readAllBytes(ggb.toPath()), Base64.NO_WRAP) + "\""));
        // a later opening replaces the file in the page instead of adding it beside the last one
        tapTitled(reader, 1, "三角形");
        startedBy(activity);
        // The page is byte-for-byte the same after the third opening, which shows the earlier file
        // was replaced rather than kept beside the new one.
        assertEquals(html, new String(Files.readAllBytes(page.toPath()), "UTF-8"));
        STWebGGBActivity ggbPage = Robolectric.buildActivity(STWebGGBActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) ggbPage.findViewById(R.id.ggb_web));
        // STWebGGBActivity loads the page through a "file:" URL and sends a DeviceId header with
        // the request.
        assertEquals("file:" + page.getPath(), web.getLastLoadedUrl());
        assertTrue(web.getLastAdditionalHttpHeaders().containsKey("DeviceId"));
    }
}
