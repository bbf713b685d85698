/*
 * Robolectric tests for the dispatch screen that drive its web view and clients directly: which
 * URLs load or restore, how failures show the retry button and a render crash rebuilds the view,
 * back navigation, link handling, speech dictation on the voice page and the file chooser. Helpers
 * build the activity with or without a url extra, fetch the web view's client and last script, and
 * install a fake WebView provider only for the length of one call.
 */
package com.obmeto.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DispatchScreenTest {
    static final String DISPATCH = "https://admin.fleet.example/admin/dispatch";
    static final String VOICE = "https://admin.fleet.example/admin/voice-courses";

    /**
     * A null url leaves the extra out entirely.
     */
    static ActivityController<DispatchActivity> build(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DispatchActivity.class);
        return Robolectric.buildActivity(DispatchActivity.class, url == null ? intent : intent.putExtra("url", url));
    }

    static DispatchActivity open(String url) {
        return build(url).setup().get();
    }

    static WebViewClient client(DispatchActivity screen) {
        return shadowOf(screen.webView).getWebViewClient();
    }

    static String script(DispatchActivity screen) {
        return shadowOf(screen.webView).getLastEvaluatedJavascript();
    }

    static boolean dictate(DispatchActivity screen, String lang) {
        // Sends a dictation request built by WebRequest.page and returns the screen's answer.
        return client(screen).shouldOverrideUrlLoading(screen.webView, WebRequest.page("obmeto-dictate://dictate?lang=" + lang));
    }

    static ShadowActivity.IntentForResult next(DispatchActivity screen) {
        // Pops the next activity started for a result, or null when none was started since the
        // last pop.
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    static DispatchActivity restoredFrom(String page) {
        // The page goes into the first activity's history, its state is saved, and a second
        // activity is built without a url and restored from that state, so only the saved history
        // decides what it shows.
        ActivityController<DispatchActivity> first = build(DISPATCH).setup();
        shadowOf(first.get().webView).pushEntryToHistory(page);
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        return build(null).setup(state).get();
    }

    /** The host's WebView provider: it turns a picker's result into the picked files. */
    static void withWebViewProvider(Runnable run) {
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
            WebViewFactoryProvider.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
            (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[]{((Intent) args[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
            new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
        // Set in WebViewFactory's static slot and cleared in finally, so no other test sees the
        // fake provider.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
        try {
            run.run();
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    @Test
    public void loadsAnAllowedPageElseTheDispatchPage() {
        // Only an https page on the dispatch host under /admin/ loads as given; a missing url,
        // another host, plain http, a path outside /admin/ or an unparsable port all fall back to
        // the dispatch page.
        assertEquals("https://admin.fleet.example/admin/tours/7", shadowOf(open("https://admin.fleet.example/admin/tours/7").webView).getLastLoadedUrl());
        assertEquals(DISPATCH, shadowOf(open(null).webView).getLastLoadedUrl());
        assertEquals(DISPATCH, shadowOf(open("https://other.example/admin/tours").webView).getLastLoadedUrl());
        assertEquals(DISPATCH, shadowOf(open("http://admin.fleet.example/admin/tours").webView).getLastLoadedUrl());
        assertEquals(DISPATCH, shadowOf(open("https://admin.fleet.example/driver/tours").webView).getLastLoadedUrl());
        assertEquals(DISPATCH, shadowOf(open("https://admin.fleet.example:bad/admin/").webView).getLastLoadedUrl());

        // An allowed page is restored from history, checked with getUrl, while a saved page on
        // another host makes the screen load the dispatch page.
        assertEquals("https://admin.fleet.example/admin/orders", restoredFrom("https://admin.fleet.example/admin/orders").webView.getUrl());
        assertEquals(DISPATCH, shadowOf(restoredFrom("https://other.example/admin/orders").webView).getLastLoadedUrl());
    }

    @Test
    public void closeFinishesAndRetryShowsOnFailuresAndReloads() {
        DispatchActivity screen = open(VOICE);
        WebView view = screen.webView;
        WebViewClient client = client(screen);
        assertEquals(View.GONE, screen.retryButton.getVisibility());
        // A request built with other flags than WebRequest.page, and a 404 on the page, both leave
        // retry hidden.
        client.onReceivedError(view, new WebRequest(VOICE, false, false), null);
        client.onReceivedHttpError(view, WebRequest.page(VOICE), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Collections.emptyMap(), null));
        assertEquals(View.GONE, screen.retryButton.getVisibility());
        // A network error on the page itself shows retry, and the next page start hides it again.
        client.onReceivedError(view, WebRequest.page(VOICE), null);
        assertEquals(View.VISIBLE, screen.retryButton.getVisibility());
        client.onPageStarted(view, VOICE, null);
        assertEquals(View.GONE, screen.retryButton.getVisibility());
        // A 502 shows retry where the 404 did not.
        client.onReceivedHttpError(view, WebRequest.page(VOICE), new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", Collections.emptyMap(), null));
        assertEquals(View.VISIBLE, screen.retryButton.getVisibility());
        client.onPageStarted(view, VOICE, null);
        boolean[] cancelled = new boolean[1];
        // The SSL error is cancelled rather than proceeded and shows retry.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(View.VISIBLE, screen.retryButton.getVisibility());
        client.onPageStarted(view, VOICE, null);

        // Returning true marks the crash handled; the dead view is destroyed and replaced, and
        // retry becomes visible.
        assertTrue(client.onRenderProcessGone(view, null));
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(screen.webView != view);
        assertEquals(View.VISIBLE, screen.retryButton.getVisibility());
        // Retry loads the dispatch page, not the voice page that was open before the crash.
        screen.retryButton.performClick();
        assertEquals(DISPATCH, shadowOf(screen.webView).getLastLoadedUrl());

        // The content layout's first child acts as the close control.
        screen.contentLayout.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backWalksHistoryThenCloses() {
        DispatchActivity screen = open(DISPATCH);
        // Two history entries let back step once before history runs out.
        shadowOf(screen.webView).pushEntryToHistory(DISPATCH);
        shadowOf(screen.webView).pushEntryToHistory("https://admin.fleet.example/admin/tours");
        screen.onBackPressed();
        assertEquals(DISPATCH, screen.webView.getUrl());
        assertFalse(screen.isFinishing());
        // With no history left, back finishes the activity.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linksStayInPlaceOrGoToAnotherApp() {
        DispatchActivity screen = open(DISPATCH);
        WebViewClient client = client(screen);
        // An admin link on the dispatch host returns false, so the web view loads it in place.
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, WebRequest.page("https://admin.fleet.example/admin/tours")));
        for (String outside : new String[]{"https://other.example/a", "mailto:desk@fleet.example", "tel:+3222222222"}) {
            // Each outside link is overridden and handed to another app through an intent carrying
            // the same data string.
            assertTrue(client.shouldOverrideUrlLoading(screen.webView, WebRequest.page(outside)));
            assertEquals(outside, shadowOf(screen).getNextStartedActivity().getDataString());
        }
        // An intent: URL and the request with other flags are overridden yet start nothing, as the
        // null confirms.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, WebRequest.page("intent://scan")));
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, new WebRequest("https://other.example/frame", false, false)));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void dictationStartsOnTheVoicePageAndAnswersIt() {
        DispatchActivity screen = open(DISPATCH);
        // On the dispatch page dictation is overridden but starts no recognizer; only the voice
        // page allows it.
        assertTrue(dictate(screen, "nl"));
        assertNull(next(screen));

        screen = open(VOICE);
        // With these flags nothing starts even on the voice page; the WebRequest.page request
        // does.
        assertTrue(client(screen).shouldOverrideUrlLoading(screen.webView, new WebRequest("obmeto-dictate://dictate?lang=nl", true, false)));
        assertNull(next(screen));
        assertTrue(dictate(screen, "nl"));
        ShadowActivity.IntentForResult recognize = next(screen);
        // The recognizer starts with request code 502, and nl becomes nl-BE.
        assertEquals(502, recognize.requestCode);
        assertEquals("nl-BE", recognize.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // While one dictation is pending a second starts nothing.
        assertTrue(dictate(screen, "en"));
        assertNull(next(screen));

        ArrayList<String> heard = new ArrayList<>();
        heard.add("rue de la Loi 16");
        heard.add("rue de la loi");
        // Only the first of the results is sent, quoted inside a CustomEvent with an empty error.
        screen.onActivityResult(502, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("window.dispatchEvent(new CustomEvent('obmeto-dictation',{detail:{text:\"rue de la Loi 16\",error:\"\"}}));", script(screen));

        // A new page start precedes each further dictation here; en maps to en-GB.
        client(screen).onPageStarted(screen.webView, VOICE, null);
        assertTrue(dictate(screen, "en"));
        assertEquals("en-GB", next(screen).intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        screen.onActivityResult(502, Activity.RESULT_CANCELED, null);
        // A cancelled recognizer reports error cancelled to the page.
        assertTrue(script(screen).contains("error:\"cancelled\""));

        client(screen).onPageStarted(screen.webView, VOICE, null);
        assertTrue(dictate(screen, "de"));
        // An unlisted language such as de falls back to fr-BE.
        assertEquals("fr-BE", next(screen).intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // After leaving the voice page the heard text is not delivered: the last script run still
        // carries cancelled.
        screen.webView.loadUrl(DISPATCH);
        screen.onActivityResult(502, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertTrue(script(screen).contains("cancelled"));
    }

    @Test
    public void dictationWithoutARecognizerIsUnavailable() {
        DispatchActivity screen = open(VOICE);
        // With activity checking on no recognizer resolves, so the screen reports error
        // unavailable instead of starting one.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(dictate(screen, "fr"));
        assertTrue(script(screen).contains("error:\"unavailable\""));
    }

    @Test
    public void fileChooserAnswersWithThePickOrNull() {
        DispatchActivity screen = open(DISPATCH);
        WebChromeClient chrome = shadowOf(screen.webView).getWebChromeClient();
        DriverScreenTest.Answer<Uri[]> pick = new DriverScreenTest.Answer<>();
        // Answer and Chooser come from the driver screen's test; the chooser's intent accepts any
        // file type.
        chrome.onShowFileChooser(screen.webView, pick, new DriverScreenTest.Chooser(0, false) {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        // The picker is started with request code 501.
        assertEquals(501, next(screen).requestCode);
        Uri file = Uri.parse("content://downloads/7");
        // The fake provider turns the result into URIs, so the call runs inside
        // withWebViewProvider.
        withWebViewProvider(() -> screen.onActivityResult(501, Activity.RESULT_OK, new Intent().setData(file)));
        assertArrayEquals(new Uri[]{file}, pick.value);

        // With no picker resolvable, the callback is answered exactly once with null, so the page
        // is not left waiting.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        DriverScreenTest.Answer<Uri[]> none = new DriverScreenTest.Answer<>();
        chrome.onShowFileChooser(screen.webView, none, new DriverScreenTest.Chooser(0, false) {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        assertEquals(1, none.calls);
        assertNull(none.value);
    }
}
