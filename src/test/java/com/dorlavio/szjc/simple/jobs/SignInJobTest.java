/*
 * Checks sign-in, visitor sign-in and sign-out through the real screens, using AppHost to follow
 * Activities as the app opens and finishes them. Each test starts with a cleared session and with
 * ServerStandIn running. login fills the two fields, clicks, and waits for a toast or for the
 * login page to finish. The toast is reset before each retry so an earlier toast cannot end the
 * wait at once. Passing tests check the saved preferences, the main screen's tabs and labels, and
 * whether the server still accepts the old token after sign-out.
 */
package com.dorlavio.szjc.simple.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.simple.AppHost;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.mvp.activity.LoginActivity;
import com.dorlavio.szjc.simple.mvp.activity.MainActivityPad;
import com.dorlavio.szjc.simple.mvp.activity.MainActivityPhone;
import com.dorlavio.szjc.simple.utils.Base64Encoder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import stubs.server.ServerStandIn;

/** Sign in from the user page (privacy box, empty field, wrong password, history), visitor sign-in, sign out; a student gets the child theme on phone and tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.TABLET)
public class SignInJobTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own host and back stack.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void server() {
        ServerStandIn.start();
    }

    /** The sdk's session lives in a singleton that outlasts the app of the test before. */
    @Before
    public void signedOut() {
        SessionManager.getInstance().clearSession();
    }

    @After
    public void close() {
        host.close();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app signed out and opens the login page from the user page's button. */
    private Activity openLogin() {
        // Starts at the launcher, then follows to the main screen that the start sequence opens,
        // allowing up to 20 s.
        host.launch();
        Activity main = host.follow(20000);
        Button button = main.findViewById(R.id.btn_login_out);
        assertEquals("请登录", button.getText().toString());
        button.performClick();
        Activity login = host.follow(5000);
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    private static boolean serverRefuses(String token) throws IOException {
        // ServerStandIn.start() is used here for the base address it returns. The token counts as
        // refused when the reply contains that error text.
        try (InputStream in = new URL(ServerStandIn.start() + "/saas/auth/getDevice.json?access_token=" + token).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("access_token无效");
        }
    }

    private void login(Activity login, String name, String password) {
        ((AutoCompleteTextView) login.findViewById(R.id.atv_username)).setText(name);
        ((TextView) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The wait ends on the first toast or on the page finishing, whichever comes first within
        // 15 s.
        host.waitFor(() -> ShadowToast.getLatestToast() != null || login.isFinishing(), 15000);
    }

    @Test
    @Config(qualifiers = AppHost.PHONE)
    public void signInAsksForThePrivacyBoxAndBothFieldsAndTheRightPassword() {
        Activity login = openLogin();
        login(login, "teacher01", "pass1234");
        // The privacy box has not been ticked yet, so the first attempt is turned away with a
        // toast even with good credentials.
        assertEquals("登录需要勾选同意隐私条款", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.cb_privicy).performClick();
        // Ticking the box stores the agreement in the default preferences at once.
        assertTrue(prefs().getBoolean("AGREE_PRIVICY", false));
        // Clears the last toast so the next login waits for a new one.
        ShadowToast.reset();
        login(login, "", "pass1234");
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        login(login, "teacher01", "wrong");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        ShadowToast.reset();
        login(login, "student01", "pass5678");
        assertTrue(login.isFinishing());
        // Closes the finished login page so the main screen is on top again.
        host.idle();
        assertStudentMain(MainActivityPhone.class, "u10002");
        // Saved names are stored as one string, each name with a dash in front.
        assertEquals("-student01", prefs().getString("save_username", ""));
        // The saved password is the encoding of name and password joined with nothing between
        // them.
        assertEquals(Base64Encoder.prjEncode("student01pass5678"), prefs().getString("password", ""));
    }

    /** A student (role 1, stage 2) gets the child theme: two tabs labelled in the shipped font. */
    private void assertStudentMain(Class<?> type, String userName) {
        Activity main = host.current();
        assertEquals(type, main.getClass());
        // The tab strip's id comes from the frame's base UI resources, not the app's own.
        ViewGroup tabs = main.findViewById(com.velvalix.frame.baseui.R.id.guide_indicator);
        assertEquals(2, tabs.getChildCount());
        TextView tab = tabs.getChildAt(1).findViewById(R.id.view_title);
        assertEquals("我", tab.getText().toString());
        // Shows the tab text uses a font other than the default one.
        assertNotEquals(Typeface.DEFAULT, tab.getTypeface());
        assertEquals(userName, ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    @Config(qualifiers = AppHost.PHONE)
    public void historyListsEarlierNamesAndTheVisitorSignsInWithoutThePrivacyBox() {
        // History is seeded with three names; the last one stored is listed first, as the next
        // asserts show.
        prefs().edit().putString("save_username", "-guest07-teacher01-student01").commit();
        Activity login = openLogin();
        login.findViewById(R.id.iv_showdata).performClick();
        AutoCompleteTextView name = login.findViewById(R.id.atv_username);
        assertEquals(3, name.getAdapter().getCount());
        assertEquals("student01", name.getAdapter().getItem(0));
        name.getAdapter().getView(2, null, (ViewGroup) name.getParent())
                .findViewById(R.id.iv_delete).performClick(); // guest07 goes, the rest keep their order
        assertEquals("-teacher01-student01", prefs().getString("save_username", ""));
        login.findViewById(R.id.visitor_login).performClick();
        // No privacy box is ticked here, yet the visitor button still finishes the login page.
        host.waitFor(login::isFinishing, 15000);
        host.idle();
        Activity main = host.current();
        assertEquals(MainActivityPhone.class, main.getClass());
        assertEquals("退出登录", ((Button) main.findViewById(R.id.btn_login_out)).getText().toString());
        assertFalse(AppHost.texts(main).contains("期刊"));
        assertEquals("DtmTestUser", prefs().getString("username", ""));
    }

    /**
     * Runs at the class's tablet size, so the main screen is MainActivityPad throughout.
     */
    @Test
    public void signOutAsksThenClearsTheSessionRebuildsTheTabsAndOpensLogin() throws Exception {
        // Saved credentials make the start sequence sign in as teacher01, whose main screen shows
        // the extra tab.
        prefs().edit().putString("username", "teacher01")
                .putString("password", Base64Encoder.prjEncode("teacher01pass1234")).commit();
        host.launch();
        Activity main = host.follow(20000);
        assertTrue(AppHost.texts(main).contains("期刊"));
        String token = SessionManager.getInstance().getAccessToken();
        // The token is checked while signed in, so the later refusal shows the sign-out changed
        // it.
        assertFalse(serverRefuses(token));
        main.findViewById(R.id.btn_login_out).performClick();
        // Runs the click's posted work so the confirm dialog is showing before it is read.
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定退出登录吗？", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_commit).performClick();
        Activity login = host.follow(5000);
        assertEquals(LoginActivity.class, login.getClass());
        // Sign-out removes the saved password, so the next start would not sign in again.
        assertNull(prefs().getString("password", null));
        // Polls every 100 ms for up to 5 s, since the server may see the sign-out request only
        // after the login page is open.
        for (long end = System.currentTimeMillis() + 5000; !serverRefuses(token) && System.currentTimeMillis() < end; ) Thread.sleep(100);
        assertTrue(serverRefuses(token)); // the quit request carried the token
        // The main screen stays in the stack below the login page and must already show the
        // signed-out tabs and label.
        assertFalse(AppHost.texts(main).contains("期刊"));
        assertEquals("请登录", ((Button) main.findViewById(R.id.btn_login_out)).getText().toString());

        login.findViewById(R.id.cb_privicy).performClick();
        login(login, "student01", "pass5678");
        host.idle();
        // Signing in again from this login page brings the same tablet main screen to the top with
        // the student theme.
        assertStudentMain(MainActivityPad.class, "u10002");
    }
}
