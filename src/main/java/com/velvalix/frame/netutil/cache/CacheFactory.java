/*
 * Cookie jar that forwards both saving and loading to the NetworkHelper singleton, so every client
 * built with it shares one store.
 */
package com.velvalix.frame.netutil.cache;

import android.content.Context;

import com.velvalix.frame.netutil.helper.NetworkHelper;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The cookie jar a client gets when its config brings none: the app's shared cookie store
 * (NetworkHelper), set up from the given context.
 */
public class CacheFactory implements CookieJar {
    public CacheFactory(Context context) {
        // A null context skips init, which leaves the store memory-only unless something else has
        // initialized it.
        if (context != null) NetworkHelper.getInstance().init(context);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        NetworkHelper.getInstance().saveFromResponse(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return NetworkHelper.getInstance().loadForRequest(url);
    }
}
