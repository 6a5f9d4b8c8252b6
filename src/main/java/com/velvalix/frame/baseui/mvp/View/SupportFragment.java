/*
 * Fragment base adding a checked view accessor and a helper that hides the soft keyboard.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Root of the framework's fragments.
 */
public abstract class SupportFragment extends Fragment {

    /**
     * The view onCreateView returned; throws while there is none.
     */
    public final View requireView() {
        View view = getView();
        // Before onCreateView and after the view is destroyed getView is null, so this throws
        // instead of handing null on.
        if (view == null) throw new IllegalStateException("Fragment " + this + " has no view now");
        return view;
    }

    /**
     * Hides the soft keyboard of the window this fragment is shown in.
     */
    public void closeInputMethod() {
        Activity activity = getActivity();
        // A fragment with no activity has no window to act on, so it returns quietly.
        if (activity == null) return;
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
