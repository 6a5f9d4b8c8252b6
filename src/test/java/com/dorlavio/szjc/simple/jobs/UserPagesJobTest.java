/*
 * Drives the tablet main screen through AppHost against the ServerStandIn server. It checks the
 * user panel and its update dialog, the page PrivacyActivity loads for each "type" extra, a web
 * page opened with the session's token, and the eye-protection timer prompting again and again.
 * Each test starts signed out and closes its host afterwards. main() launches the app and waits
 * for the screen it lands on. webUrl() reads what a page's WebView last loaded.
 */
package com.dorlavio.szjc.simple.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.simple.AppHost;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.api.ApiEndpoint;
import com.dorlavio.szjc.simple.api.UrlBuilder;
import com.dorlavio.szjc.simple.bean.ConstData;
import com.dorlavio.szjc.simple.mvp.activity.NormalWebActivity;
import com.dorlavio.szjc.simple.utils.ActivityUtils;
import com.dorlavio.szjc.simple.mvp.activity.PrivacyActivity;
import com.dorlavio.szjc.simple.mvp.activity.ProtectEyePromptActivity;
import com.dorlavio.szjc.simple.mvp.activity.ProtectEyeSetActivity;
import com.dorlavio.szjc.simple.utils.Base64Encoder;
import com.dorlavio.szjc.simple.utils.ProtectEyeHelper;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ServerStandIn;

/** User page and update check, privacy and about pages, account web pages, eye protection; from the tablet's main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.TABLET)
public class UserPagesJobTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own host, and close()
     * releases it after the test.
     */
    private final AppHost host = new AppHost();

    /**
     * Started once for the class, before any test launches the app, because the main screen's
     * requests go to this server.
     */
    @BeforeClass
    public static void server() {
        ServerStandIn.start();
    }

    @Before
    public void signedOut() {
        // Tests that need a signed-in user write credentials to the preferences before launching;
        // the rest rely on this cleared session.
        SessionManager.getInstance().clearSession();
    }

    @After
    public void close() {
        host.close();
    }

    private Activity main() {
        // Waits up to 20 s for the activity the launch leads to, which gives the start-up flow
        // time to finish.
        host.launch();
        return host.follow(20000);
    }

    private static String webUrl(Activity page) {
        // Assumes the page's framelayout holds its WebView as the first child; any other layout
        // makes this cast fail.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.framelayout)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void userPageShowsVersionAndUserIdAndOffersTheServersNewerVersion() {
        // commit() writes synchronously, so the credentials are stored before the app reads them
        // at launch. The password is kept in the Base64Encoder.prjEncode form.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "teacher01")
                .putString("password", Base64Encoder.prjEncode("teacher01pass1234")).commit();
        Activity main = main();
        assertEquals("演示应用 V2.0.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("u10001", ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());
        main.findViewById(R.id.btn_update).performClick();
        // The update check runs asynchronously, so the test polls for up to 10 s until an alert
        // dialog exists.
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title carries the server's version 2.1.0, which is newer than the 2.0.0 shown
        // in tv_version above.
        assertEquals("发现新版本 2.1.0", shadowOf(dialog).getTitle().toString());
        assertEquals("立即更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void privacyAboutAndEyePagesLoadTheirPagesAndThePagesCommandSetsTheTime() throws Exception {
        Activity main = main();
        main.findViewById(R.id.about_us).performClick();
        // The about_us button opens PrivacyActivity with the contact page URL instead of a bundled
        // asset.
        Activity about = host.follow(5000);
        assertEquals(PrivacyActivity.class, about.getClass());
        assertEquals("https://resources.example/contact/index.html", webUrl(about));
        about.finish();

        // Starts PrivacyActivity directly with a "type" extra; "privacy" and "protect_eye" each
        // map to a bundled asset page.
        Activity privacy = host.start(new Intent(main, PrivacyActivity.class).putExtra("type", "privacy"));
        assertEquals("file:///android_asset/privacy.html", webUrl(privacy));
        try (InputStream in = privacy.getAssets().open("privacy.html")) {
            // With the "\A" delimiter, Scanner returns the whole stream as one token, so the check
            // runs on the full HTML of the asset.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<title>隐私政策</title>"));
        }
        privacy.finish();

        Activity eye = host.start(new Intent(main, PrivacyActivity.class).putExtra("type", "protect_eye"));
        assertEquals("file:///android_asset/Eyeshield.html", webUrl(eye));
        WebView web = (WebView) ((ViewGroup) eye.findViewById(R.id.framelayout)).getChildAt(0);
        // Stands in for the page's JavaScript prompt call. A JSON command "timeValue" with time
        // "45" is expected to turn eye protection on and set 45 minutes.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, null, "{\"command\":\"timeValue\",\"time\":\"45\"}", "", null);
        assertTrue(ProtectEyeHelper.getInstance().getProtectEyeStatus());
        assertEquals(45, ProtectEyeHelper.getInstance().getTimeOfProtectEye());
    }

    @Test
    public void accountPagesOpenInTheWebPageWithTheSessionsToken() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "teacher01")
                .putString("password", Base64Encoder.prjEncode("teacher01pass1234")).commit();
        Activity main = main();
        // The modify-password endpoint is resolved by UrlBuilder and passed as the "url" parameter
        // of a LOAD_LARG_INFO web activity.
        String url = UrlBuilder.getInstance().buildUrl(ApiEndpoint.Modify_Pwd_url);
        ActivityUtils.getInstance().startWebActivity(main, ConstData.LOAD_LARG_INFO, Collections.singletonMap("url", url));
        Activity web = host.follow(5000);
        assertEquals(NormalWebActivity.class, web.getClass());
        String loaded = webUrl(web);
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:18080/saas/user/modify.do?"));
        assertTrue(loaded, loaded.contains("type=1") && loaded.contains("access_token=" + SessionManager.getInstance().getAccessToken()));
    }

    @Test
    public void eyeProtectionPromptsAfterTheChosenMinutesInFrontAndCountsAgain() {
        Activity main = main();
        main.findViewById(R.id.protect_eye).performClick();
        Activity set = host.follow(5000);
        assertEquals(ProtectEyeSetActivity.class, set.getClass());
        // Turning the toggle on shows a toast and the default countdown of 30 minutes.
        set.findViewById(R.id.tbn_toggle_protect_eye).performClick();
        assertEquals("开启视力保护提醒功能", ShadowToast.getTextOfLatestToast());
        assertEquals("30分钟", ((TextView) set.findViewById(R.id.tv_countdown_time_value)).getText().toString());

        // the picker: drag the wheel to its top, 5 minutes, and close it
        set.findViewById(R.id.tv_set_protect_eye_time).performClick();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View wheel = content.findViewById(R.id.wheelview);
        // All three events share the timestamp t. Moving from y=10 to y=100000 drags far past the
        // wheel's range, so it stops at its first entry, 5 minutes.
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100000, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 100000, 0));
        assertEquals("5分钟", ((TextView) set.findViewById(R.id.tv_countdown_time_value)).getText().toString());
        // Tapping v_outside closes the picker, and idling runs the close before the timer is
        // advanced.
        content.findViewById(R.id.v_outside).performClick();
        host.idle();

        // Two rounds show that the countdown restarts after each prompt. At 4 minutes there is no
        // new screen (follow(100) returns null); one more minute brings the prompt.
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            assertEquals(null, host.follow(100));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Activity prompt = host.follow(2000);
            assertEquals(ProtectEyePromptActivity.class, prompt.getClass());
            assertEquals("您已使用5分钟", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
            // Confirming the dialog finishes the prompt activity, and the next round's five
            // minutes count from here.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            host.idle();
            assertTrue(prompt.isFinishing() || prompt.isDestroyed());
        }
    }
}
