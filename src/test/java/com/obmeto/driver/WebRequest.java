/*
 * A fixed WebResourceRequest for tests: the URL is parsed once with Uri.parse, and the main-frame
 * and gesture flags come from the constructor. Every request reports GET, no redirect and an empty
 * header map.
 */
package com.obmeto.driver;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A request as a WebView hands it to its client. */
final class WebRequest implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;
    private final boolean gesture;

    WebRequest(String url, boolean mainFrame, boolean gesture) {
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
        this.gesture = gesture;
    }

    /**
     * A top-level navigation the user started, so both flags are true.
     */
    static WebRequest page(String url) {
        return new WebRequest(url, true, true);
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
