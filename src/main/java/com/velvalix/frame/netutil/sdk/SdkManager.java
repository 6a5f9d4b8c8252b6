/*
 * Eager singleton; its init does nothing but hand the context to NetworkHelper's own singleton
 * init.
 */
package com.velvalix.frame.netutil.sdk;

import android.content.Context;

import com.velvalix.frame.netutil.helper.NetworkHelper;

/** Sets up the network layer's shared parts for the app: the cookie store. */
public class SdkManager {
    private static final SdkManager instance = new SdkManager();

    public static SdkManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        NetworkHelper.getInstance().init(context);
    }
}
