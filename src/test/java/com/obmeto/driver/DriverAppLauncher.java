/*
 * Runs the app once the way its host would and prints what the screen ends up with. That means the
 * URL MainActivity loads, the response its own WebViewClient serves for that URL, the names of the
 * script bridges on the WebView, and the start of the page.
 */
package com.obmeto.driver;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as its host would (README: the start command): creates MainActivity through its
 * lifecycle, hands the page it loads to the app's own WebViewClient, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverAppLauncher {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the WebView has already
        // loaded its first URL when the shadow is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView screen = shadowOf(activity.webView);
        String url = screen.getLastLoadedUrl();
        WebResourceResponse page = screen.getWebViewClient().shouldInterceptRequest(activity.webView, WebRequest.page(url));
        // The shadow keeps registered JavaScript interfaces in a private map, keyed by the name
        // the page calls them by, so it is read by reflection.
        Map<String, Object> bridges = ReflectionHelpers.getField(screen, "javascriptInterfaces");
        System.out.println("URL loaded:    " + url);
        System.out.println("Page served:   " + page.getStatusCode() + " " + page.getMimeType());
        System.out.println("Script bridge: " + String.join(", ", bridges.keySet()));
        System.out.println(new String(page.getData().readNBytes(400), StandardCharsets.UTF_8));
    }
}
