/*
 * Dispatches ButterKnife binding to the overload that matches the runtime type, Activity, Dialog
 * or View. It returns the Unbinder the caller later uses to release the bindings.
 */
package com.velvalix.frame.baseui.kit;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public class ButterKnifeHelper {

    /**
     * Binds the component's own annotated members. Checks run Activity, then Dialog, then View;
     * any other type, or null, yields Unbinder.EMPTY, whose unbind does nothing.
     */
    public static Unbinder bind(Object componentObj) {
        Unbinder unbinder = Unbinder.EMPTY;
        if (componentObj instanceof Activity) {
            unbinder = ButterKnife.bind((Activity) componentObj);
        } else if (componentObj instanceof Dialog) {
            unbinder = ButterKnife.bind((Dialog) componentObj);
        } else if (componentObj instanceof View) {
            unbinder = ButterKnife.bind((View) componentObj);
        }
        return unbinder;
    }

    /**
     * Binds target's annotated members against views found in obj, for example a fragment against
     * its root View. An unmatched obj returns Unbinder.EMPTY and binds nothing.
     */
    public static Unbinder bind(Object target, Object obj) {
        Unbinder unbinder = Unbinder.EMPTY;
        if (obj instanceof Activity) {
            unbinder = ButterKnife.bind(target, (Activity) obj);
        } else if (obj instanceof Dialog) {
            unbinder = ButterKnife.bind(target, (Dialog) obj);
        } else if (obj instanceof View) {
            unbinder = ButterKnife.bind(target, (View) obj);
        }
        return unbinder;
    }
}
