// Stand-in for the network-monitoring agent's WebChromeClient (not served by any registry).
// A plain android.webkit.WebChromeClient; the page-monitor hook records nothing.
package com.networkbench.agent.impl.instrumentation;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class NBSWebChromeClient extends WebChromeClient {
    public static void initJSMonitor(WebView webView, int newProgress) {
    }
}
