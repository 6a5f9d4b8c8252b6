/*
 * Checks what the start sequence opens, with no test touching the login page. With a saved name
 * and password on the tablet, it signs in and opens MainActivityPad. With none on the phone, it
 * opens MainActivityPhone signed out. The tablet screen also shows a network prompt when
 * connectivity is lost. Each test starts from a cleared session with ServerStandIn running, and
 * closes its host afterwards.
 */
package com.dorlavio.szjc.simple.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.simple.AppHost;
import com.dorlavio.szjc.simple.mvp.activity.MainActivityPad;
import com.dorlavio.szjc.simple.mvp.activity.MainActivityPhone;
import com.dorlavio.szjc.simple.utils.Base64Encoder;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.ServerStandIn;

/** The splash signs in again with a saved password and opens the main screen of the device size; the tablet's asks for the network when it is lost. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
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

    @Test
    @Config(qualifiers = AppHost.TABLET)
    public void savedPasswordSignsInOnTheTablet() {
        // The password is stored encoded in the same form sign-in saves it, so the start sequence
        // can sign in without the login page.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "teacher01")
                .putString("password", Base64Encoder.prjEncode("teacher01" + "pass1234")).commit();
        host.launch();
        Activity main = host.follow(20000);
        assertEquals(MainActivityPad.class, main.getClass());
        // Defaults to false, so a missing extra fails the check.
        assertTrue(main.getIntent().getBooleanExtra("isLogin", false));
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("教材", "期刊", "我")));

        // Pad only: losing the network asks to open its settings.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the broadcast's receivers run and show their prompt before the texts are read.
        host.idle();
        assertTrue(AppHost.texts(main).contains("网络已断开，请设置！"));
    }

    @Test
    @Config(qualifiers = AppHost.PHONE)
    public void withoutPasswordThePhoneStartsSignedOut() {
        host.launch();
        Activity main = host.follow(20000);
        assertEquals(MainActivityPhone.class, main.getClass());
        // Defaults to true, so the check fails unless the extra is present and false.
        assertFalse(main.getIntent().getBooleanExtra("isLogin", true));
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("教材", "我")));
        // Signed out, the main screen shows only the two tabs.
        assertFalse(texts.contains("期刊"));
    }
}
