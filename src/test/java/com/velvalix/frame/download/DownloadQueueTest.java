/*
 * Runs ResourceDownloader against a local HttpServer that answers 404 for any path containing
 * "missing" and otherwise a body naming the path. The test checks that the queue finishes, that
 * the good file lands in SubjectToolsManager's external cloud dir, and that each failing file was
 * requested exactly once, in queue order. The server handler records GET paths in requests, which
 * the test reads afterwards.
 */
package com.velvalix.frame.download;

import android.os.Looper;

import com.dorlavio.szjc.subject.tools.SubjectToolsManager;
import com.dorlavio.szjc.subject.tools.download.ResourceDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The subject tools' download queue over the framework's DownloadManager: each failed file is dropped, the rest still come. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
    private HttpServer server;
    /**
     * The server's handler threads add to this list while the test reads it, so it is
     * synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) requests.add(path);
            byte[] b = ("content of " + path).getBytes(StandardCharsets.UTF_8);
            int code = path.contains("missing") ? 404 : 200;
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        // The assertions below show that the downloader requests files under /pub_cloud/20/ on
        // this server.
        SubjectToolsManager.init(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "ST_URL", "ftp_url");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void failedFilesAreDroppedAndTheQueueGoesOn() throws Exception {
        final boolean[] done = {false};
        // All three names come in one comma-joined string; the second list is empty.
        ResourceDownloader downloader = new ResourceDownloader(Arrays.asList("missing.txt,missing2.txt,tool.txt"), new ArrayList<String>());
        downloader.setListener(new ResourceDownloader.DownloadListener() {
            public void onProgress(long current, long total, float progress, String fileName) {
            }

            public void onComplete() {
                done[0] = true;
            }
        });
        // run() returns before the downloads are done. The loop idles the main looper so listener
        // callbacks posted there can run, and gives up after 15 s.
        downloader.run();
        long end = System.currentTimeMillis() + 15000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("queue finished", done[0]);
        File tool = new File(SubjectToolsManager.getExternalCloudDir(), "tool.txt");
        // The body names the requested path, which proves the file came from this server for
        // tool.txt.
        assertEquals("content of /pub_cloud/20/tool.txt", new String(Files.readAllBytes(tool.toPath()), StandardCharsets.UTF_8));
        // each failed file is asked for once, in queue order
        assertEquals(1, Collections.frequency(requests, "/pub_cloud/20/missing.txt"));
        assertEquals(1, Collections.frequency(requests, "/pub_cloud/20/missing2.txt"));
        // The failures were requests 0 and 1, so tool.txt was fetched after them and no retry came
        // in between.
        assertEquals(0, requests.indexOf("/pub_cloud/20/missing.txt"));
        assertEquals(1, requests.indexOf("/pub_cloud/20/missing2.txt"));
    }
}
