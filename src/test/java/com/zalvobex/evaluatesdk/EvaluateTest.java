/*
 * Runs the evaluation screen end to end under Robolectric. A fake microphone supplies synthetic
 * speech, and the reader opens the book and taps the evaluation resource on page 2.
 * EvaluateActivity is then built from the intent the reader fired. The test plays the web page's
 * side of the bridge: it calls callClient on the interface registered as "android", and awaitCall
 * reads the activity's answers back from the last javascript: URL the WebView loaded. The calls
 * follow the page's order (user config, practice start, record start and end, playback, close),
 * and every wait idles the main looper so posted work runs.
 */
package com.zalvobex.evaluatesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dorlavio.szjc.sdk.read.ReaderTestSupport;
import com.dorlavio.szjc.sdk.read.activity.ReadActivityPhone;
import com.fennolor.AsrEngineTest;
import com.velvalix.frame.pdf.ReaderManager;
import com.velvalix.frame.pdf.view.PdfPageView;
import com.zalvobex.evaluatesdk.Utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** The book's evaluation resource opens EvaluateActivity, driven through the page's JS bridge as tool.voice/index.html calls it. */
@RunWith(RobolectricTestRunner.class)
public class EvaluateTest extends ReaderTestSupport {

    @Test
    public void recordsScoresPlaysAndClosesThroughTheJsBridge() throws Exception {
        shadowOf(app).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the microphone hears two words in real time, then nothing more
        final short[] speech = AsrEngineTest.speech(100, 6000, 6000);
        // The count is atomic because the AudioRecord source updates it while the test thread
        // polls it in the recording loop, and the anonymous class needs an effectively final
        // holder.
        final AtomicInteger heard = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // The read is clamped to the samples still unsent, so once the speech is used up
                // every read returns 0 and the microphone stays silent.
                int n = Math.max(0, Math.min(size, speech.length - heard.get()));
                System.arraycopy(speech, heard.get(), buffer, offset, n);
                heard.addAndGet(n);
                try {
                    // Sleeping n/8 ms paces delivery at about 8000 samples a second; for example,
                    // a 1600-sample read sleeps 200 ms. The 10 ms floor keeps empty reads from
                    // spinning.
                    Thread.sleep(Math.max(10, n / 8));
                } catch (InterruptedException ignored) {
                }
                return n;
            }
        });

        ReadActivityPhone reading = openBook(ReadActivityPhone.class, -1).get();
        PdfPageView reader = ReaderManager.getInstance().getPageView();
        // The resources must be shown before the titled resource on page 2 can be tapped.
        reading.showAnnotItem.getContentView().performClick(); // 显示资源
        reader.goToPage(2);
        tapTitled(reader, 2, "跟读评测");
        // Robolectric only records started activities, so the test takes the reader's intent and
        // builds EvaluateActivity from it itself.
        Intent intent = startedBy(reading);
        EvaluateActivity activity = Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.evaluate_webview));
        assertEquals("file:///android_asset/tool.voice/index.html", web.getLastLoadedUrl());
        // "android" is the name under which the page reaches the activity's bridge object.
        EvaluateActivity.JavaScriptInterface page = (EvaluateActivity.JavaScriptInterface) web.getJavascriptInterface("android");

        page.callClient("getUserConfig", "");
        JSONObject config = awaitCall(web, "GetUserConfig");
        assertEquals("李同学", config.getString("userName"));
        assertEquals(BOOK, config.getString("bookId"));
        assertEquals("practice1", config.getString("practiceId"));
        // the page reads the book's practice data, which came with the book's download
        File practice = new File(config.getString("dataUrl") + "data/" + BOOK + "/practice.json");
        // The practice data arrives with the book's download, which may still be running, so the
        // test waits for the file before starting the practice.
        waitFor(practice::exists);

        page.callClient("startPractice", "{\"practiceId\":\"practice1\"}");
        page.callClient("startRecord", "{\"paraIndex\":\"1\",\"senIndex\":\"2\",\"sentence\":\"Good morning, class.\",\"url\":\"audio/1_2.mp3\"}");
        // The test idles the looper until the fake microphone has given out all its speech or 10 s
        // have passed; calling endRecord earlier would score a cut-off recording.
        long until = System.currentTimeMillis() + 10000;
        while (heard.get() < speech.length && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        page.callClient("endRecord", "");
        JSONObject result = awaitCall(web, "EndRecord");

        // the two words heard in full score 100, the word not heard 1-10
        JSONArray grades = result.getJSONArray("wordList");
        assertEquals(1, result.getInt("result"));
        assertEquals(3, grades.length());
        String[] texts = {"Good", "morning", "class"};
        for (int i = 0; i < 3; i++) assertEquals(texts[i], grades.getJSONObject(i).getString("word"));
        assertEquals(100, grades.getJSONObject(0).getInt("grade"));
        assertEquals(100, grades.getJSONObject(1).getInt("grade"));
        int missed = grades.getJSONObject(2).getInt("grade");
        assertTrue(String.valueOf(missed), missed >= 1 && missed <= 10);
        // The average is the integer mean of the three grades; for example, a missed grade of 4
        // gives (100+100+4)/3 = 68.
        assertEquals((200 + missed) / 3, result.getInt("average"));

        // The recording is kept under the cache root as <practiceId>/<paraIndex>_<senIndex>.mp3,
        // which matches the arguments passed to startRecord.
        File mp3 = new File(FileUtils.getCacheRootDir(activity) + "/practice1/1_2.mp3");
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(mp3)) {
            assertEquals(2, in.read(head));
        }
        // An MPEG audio frame starts with 11 set sync bits: all of the first byte and the top
        // three bits of the second.
        assertTrue("an MPEG audio frame", (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);

        // ShadowMediaPlayer only plays data sources it has been told about; this registers the
        // recording with a 2200 ms duration and no preparation delay, so playback can run to its
        // end and report EndRecPlay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(2200, 0));
        page.callClient("startRecPlay", "{\"paraIndex\":\"1\",\"senIndex\":\"2\"}");
        assertEquals(1, awaitCall(web, "EndRecPlay").getInt("result"));

        page.callClient("close", "");
        assertTrue(activity.isFinishing());
    }

    /** Runs the main looper until the activity calls the page's callHtml(name, json); returns the json. */
    private static JSONObject awaitCall(ShadowWebView web, String name) throws Exception {
        // The activity answers by loading javascript:callHtml('<name>','<json>'), with the JSON
        // escaped to sit inside single quotes.
        String prefix = "javascript:callHtml('" + name + "','";
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            // Idling for 100 ms also advances the looper's clock, so delayed posts from the
            // activity run and not only the ones already due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            String url = web.getLastLoadedUrl();
            if (url != null && url.startsWith(prefix)) {
                // Dropping the last two characters removes the closing "')" and leaves only the
                // escaped JSON.
                String js = url.substring(prefix.length(), url.length() - 2);
                // The code first turns \' back into a quote, then wraps the text in a JSON string
                // literal so the parser undoes the remaining backslash escapes. For example,
                // {\"result\":1} becomes the string {"result":1}, which is then parsed as an
                // object.
                return new JSONObject(new JSONObject("{\"s\":\"" + js.replace("\\'", "'") + "\"}").getString("s"));
            }
            Thread.sleep(20);
        }
        // The failure message shows the last loaded URL, so a timeout reveals which call the page
        // got instead.
        throw new AssertionError("the page got no " + name + "; last call: " + web.getLastLoadedUrl());
    }
}
