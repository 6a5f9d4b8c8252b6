// Stand-in for the network-monitoring agent's WebViewClient (not served by any registry).
// A plain android.webkit.WebViewClient: subclasses' super calls reach the Android behaviour.
package com.networkbench.agent.impl.instrumentation;

import android.webkit.WebViewClient;

public class NBSWebViewClient extends WebViewClient {
}
