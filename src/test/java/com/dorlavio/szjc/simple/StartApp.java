/*
 * Launches the app at a phone or tablet size and follows it from screen to screen until no new
 * Activity comes. Each screen is saved as a numbered PNG and its visible texts are printed.
 */
package com.dorlavio.szjc.simple;

import android.app.Activity;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ServerStandIn;

/**
 * Starts the app under Robolectric with the server stand-in, at a phone or a tablet screen size:
 * mvn -B test -Dtest=StartApp#tablet (or #phone). Each screen goes to target/screens/ as a PNG and
 * its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Up before the app starts, since the app's start already asks the server for its data. */
    @BeforeClass
    public static void server() {
        // ServerStandIn is started once for the class, before either test launches the app.
        ServerStandIn.start();
    }

    @Test
    @Config(qualifiers = AppHost.PHONE)
    public void phone() throws Exception {
        run("phone");
    }

    @Test
    @Config(qualifiers = AppHost.TABLET)
    public void tablet() throws Exception {
        run("tablet");
    }

    private void run(String size) throws Exception {
        AppHost host = new AppHost();
        Activity screen = host.launch();
        // n numbers the screens in the order they appear, so file names sort in that order.
        for (int n = 1; screen != null; n++) {
            host.idle();
            File png = new File("target/screens/" + size + "/" + n + "-" + screen.getClass().getSimpleName() + ".png");
            AppHost.savePng(screen, png);
            System.out.println("== " + screen.getClass().getName() + " -> " + png);
            for (String text : AppHost.texts(screen)) System.out.println("   " + text);
            // Waits up to 10 s for the app to open another Activity; null ends the loop.
            screen = host.follow(10000);
        }
    }
}
