/*
 * Decides from the current session, anew on every call, whether the child theme applies, and
 * restyles text views and title bars for it. The title bar helpers do not check isChildTheme
 * themselves.
 */
package com.dorlavio.szjc.sdk.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.dorlavio.szjc.sdk.R;
import com.dorlavio.szjc.sdk.view.TitleBar;

/**
 * The child theme: pupils of primary school (user role 1, stage 2) get the playful layouts and a
 * bold face.
 */
public class ThemeUtils {

    public static boolean isChildTheme() {
        SessionManager sm = SessionManager.getInstance();
        // Needs a signed-in user with a token; role 1 and stage "2" are not enough on their own.
        return sm.isLoggedIn() && sm.getUserRole2() == 1 && "2".equals(sm.getUserStage());
    }

    public static void applyCustomFont(Context context, TextView view) {
        if (view != null && isChildTheme()) {
            // Other users keep the view's typeface, and a null view is ignored.
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    /** The title bar of the child theme: light orange with dark text. */
    public static void setChildThemeTitleBar2(Context context, TitleBar titleBar, String title) {
        titleBar.getTitleText().setText(title);
        titleBar.getTitleText().setTextColor(Color.BLACK);
        titleBar.getBackButton().setTextColor(Color.BLACK);
        titleBar.getContainer().setBackgroundColor(context.getResources().getColor(R.color.child_bg_light_orange));
    }

    public static void setBackArrow(Context context, TitleBar titleBar, View.OnClickListener listener) {
        // Puts the gray back icon on the left of the back button and replaces its click listener.
        titleBar.getBackButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.pep_back_gray, 0, 0, 0);
        titleBar.getBackButton().setOnClickListener(listener);
    }
}
