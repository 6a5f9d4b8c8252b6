// Stand-in for the network-monitoring agent's WebView hook (not served by any registry).
// Sets the client on the WebView, as the wrapped call does; nothing is recorded.
package com.networkbench.agent.impl.instrumentation;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NBSWebLoadInstrument {
    public static void setWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }
}
