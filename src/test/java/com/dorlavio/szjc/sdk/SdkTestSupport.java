/*
 * Base class for the job tests. It restarts the sdk before each test: it resets the ServerStandIn
 * server, clears the sdk's singletons and EventBus, reports free disk space, and calls
 * SzjcSdk.init against the server. signIn logs in over HTTP, then passes the returned ticket, code
 * and user id to the sdk's blocking login. download, downloaded and host set up state the way the
 * app does. waitFor pumps the main looper while background work finishes. Tests call signIn before
 * download or host whenever the shown data depends on the user.
 */
package com.dorlavio.szjc.sdk;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.download.BookDownloadInfo;
import com.dorlavio.szjc.sdk.download.BookDownloadTask;
import com.dorlavio.szjc.sdk.download.DownloadManager;
import com.dorlavio.szjc.sdk.download.DownloadManager2;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sdk as the app starts it (SzjcSdk.init against the server stand-in), a sign-in through the
 * sdk's own login, and waiting for the sdk's background work.
 */
public abstract class SdkTestSupport {
    /**
     * Started once when the class loads and shared by every test in the JVM; startSdk resets it
     * before each test.
     */
    protected static final String SERVER = ServerStandIn.start();
    protected Application app;

    @Before
    public void startSdk() throws Exception {
        ServerStandIn.reset();
        // The sdk's singletons outlive one test's application; each test starts from a new one.
        for (Class<?> c : new Class<?>[]{SessionManager.class, BookDatabase.class, DownloadManager.class, DownloadManager2.class,
                com.dorlavio.szjc.sdk.sync.DownloadManager.class, EventBus.class}) {
            // EventBus keeps its default in a field named defaultInstance, and the sdk classes in
            // instance. Nulling them makes the next getInstance build a new object tied to this
            // test's application.
            Field f = c.getDeclaredField(c == EventBus.class ? "defaultInstance" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Robolectric's disk reports no free space unless told; okdownload checks it before writing.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        app = RuntimeEnvironment.getApplication();
        // The client id "sdk-test" given here is the same clientid that signIn sends to the login
        // servlet.
        SzjcSdk.init(app, SERVER, "sdk-test");
        // The subject tools keep the folders of the first application they saw (work left over from the
        // test before may ask for them); each test's application has new ones.
        com.dorlavio.szjc.subject.tools.SubjectToolsManager.setContext(app);
        for (String name : new String[]{"rootDir", "externalRootDir"}) {
            Field f = com.dorlavio.szjc.subject.tools.SubjectToolsManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Signs in at the server's login page, then through the sdk (SzjcSdk.isDownloaded is the blocking login). */
    protected void signIn(String name, String password) throws Exception {
        // setDoOutput makes the connection send a POST with the form body written below.
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/LoginServlet").openConnection();
        c.setDoOutput(true);
        // The password field is Base64 of name and password joined together, for example
        // "student01pass5678". It is URL-encoded afterwards because Base64 output can contain +, /
        // and =.
        String pwd = Base64.getEncoder().encodeToString((name + password).getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("clientid=sdk-test&username=" + name + "&password=" + URLEncoder.encode(pwd, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes the whole response one token, so next() returns the full body.
        String body = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        JsonObject r = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("result");
        // The ticket, code and userid from the login result are what the sdk's login needs; a
        // false return fails the test at once.
        assertTrue(SzjcSdk.isDownloaded(r.get("ticket").getAsString(), r.get("code").getAsString(), r.get("userid").getAsString()));
    }

    /** Queues a book download the way the book centre does. */
    protected void download(String bookId) {
        BookDownloadInfo info = new BookDownloadInfo();
        // Only the name is set, and it carries the book id; the manager keys the task by the same
        // id.
        info.setName(bookId);
        DownloadManager2.getInstance().addTask(bookId, new BookDownloadTask(app, info));
    }

    /** Downloads a book and waits until the shelf record says it is complete. */
    protected BookBean downloaded(String bookId) throws Exception {
        download(bookId);
        waitFor(() -> {
            BookBean b = BookDatabase.getInstance().getBook(bookId);
            // Also waits for the manager to drop the task, so no work from this download is still
            // running when the caller continues.
            return b != null && b.getDownload_status() == 1 && !DownloadManager.getInstance().isTaskQueued(bookId);
        });
        // The record is read again so the caller gets the completed copy.
        return BookDatabase.getInstance().getBook(bookId);
    }

    /** Shows the fragment in an activity, as the app's main screens do. */
    protected AppCompatActivity host(Fragment fragment) {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, and idle() then runs whatever its views
        // posted, such as first loads.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Runs the main looper until the condition holds (background threads post to it), at most 20 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, about 20 seconds, because background threads run in
        // real time. Each round idles the main looper and then sleeps 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs the main-thread work posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
