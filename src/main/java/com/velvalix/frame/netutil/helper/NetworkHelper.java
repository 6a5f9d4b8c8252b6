/*
 * Singleton cookie store. saveFromResponse merges new cookies and rewrites the persistent ones to
 * preferences, loadForUrl prunes expired cookies and returns the matches, and init reloads the
 * saved set once. Every method that touches the list is synchronized on the instance.
 */
package com.velvalix.frame.netutil.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The app's cookie store: every cookie the servers set, kept in memory and, once init has run, in
 * the shared preferences "net_cookies" (persistent cookies only), so a login session survives a
 * restart.
 */
public class NetworkHelper implements CookieJar {
    private static final NetworkHelper instance = new NetworkHelper();
    private final List<Cookie> cookies = new ArrayList<>();
    private SharedPreferences prefs;

    public static NetworkHelper getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        // Later calls return at once, so only the first context counts.
        if (prefs != null) return;
        prefs = context.getApplicationContext().getSharedPreferences("net_cookies", Context.MODE_PRIVATE);
        for (String line : prefs.getAll().keySet()) {
            // Each key is the rebuilt url, a newline, then the cookie text; keys without a newline
            // are skipped.
            String[] p = line.split("\n", 2);
            if (p.length < 2) continue;
            HttpUrl url = HttpUrl.parse(p[0]);
            // Cookie.parse checks the cookie's domain against the url, so a key whose url does not
            // fit gives null and is dropped.
            Cookie c = url == null ? null : Cookie.parse(url, p[1]);
            if (c != null) put(c);
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
        for (Cookie c : list) put(c);
        if (prefs == null) return;
        // The stored set is cleared and rebuilt from memory on every save, so it mirrors the list;
        // session cookies stay in memory only.
        SharedPreferences.Editor e = prefs.edit().clear();
        for (Cookie c : cookies) {
            if (c.persistent()) {
                String scheme = c.secure() ? "https://" : "http://";
                e.putString(scheme + c.domain() + c.path() + "\n" + c.toString(), "");
            }
        }
        e.apply();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return loadForUrl(url);
    }

    /** The unexpired cookies that go with a request to url. */
    public synchronized List<Cookie> loadForUrl(HttpUrl url) {
        List<Cookie> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
            Cookie c = it.next();
            // Expired cookies are removed for good during the read, even when they would not match
            // url.
            if (c.expiresAt() < now) it.remove();
            else if (c.matches(url)) out.add(c);
        }
        return out;
    }

    private void put(Cookie c) {
        for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
            Cookie o = it.next();
            // A cookie with the same name, domain and path replaces the old one.
            if (o.name().equals(c.name()) && o.domain().equals(c.domain()) && o.path().equals(c.path())) it.remove();
        }
        cookies.add(c);
    }
}
