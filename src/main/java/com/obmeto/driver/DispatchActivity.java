/*
 * Shows dispatch pages in a WebView placed below a return button and a retry button that starts
 * hidden. On create it either restores saved web state or loads the intent's "url" extra when
 * UrlPolicy accepts it, falling back to the fixed dispatch address. Speech results arriving under
 * request 502 go to sendDictationResult, which raises a DOM event in the page whose address was
 * stored in dictationPageUrl. Results under request 501 answer the pending fileCallback. The view
 * and chrome clients are built with this activity and 0.
 */
package com.obmeto.driver;

import policy.UrlPolicy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import ui.EventMetadata;

import compat.InsetsHelper;

import java.net.URI;
import java.util.ArrayList;

import org.json.JSONObject;

import app.bridge.BackDispatch;
import app.bridge.ActivityBackCallback;
import app.bridge.DispatchClickListener;
import app.bridge.DriverWebViewClient;
import app.bridge.DriverWebChromeClient;

import util.PermissionChecker;

public final class DispatchActivity extends Activity {
    private static final int REQUEST_MICROPHONE = 502;
    public WebView webView;
    public String dictationPageUrl;
    public LinearLayout contentLayout;
    public Button retryButton;
    public ValueCallback<Uri[]> fileCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionChecker.setupWindow(getWindow());
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.rgb(244, 248, 251));
        Button close = new Button(this);
        close.setText(R.string.dispatch_return);
        close.setOnClickListener(new DispatchClickListener(this, 0));
        contentLayout.addView(close);
        retryButton = new Button(this);
        retryButton.setText(R.string.dispatch_retry);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new DispatchClickListener(this, 1));
        contentLayout.addView(retryButton);
        setContentView(contentLayout);
        InsetsHelper.setInsetsListener(contentLayout, new EventMetadata(22));
        setupWebView();
        String url = getIntent().getStringExtra("url");
        // A fresh load happens when there is no saved state, when restoreState returns null, or
        // when the restored page fails UrlPolicy. For example, state saved on a non-dispatch page
        // is discarded and reloaded.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null || !UrlPolicy.isDispatchUrl(webView.getUrl()))
            webView.loadUrl(UrlPolicy.isDispatchUrl(url) ? url : "https://admin.fleet.example/admin/dispatch");
        // OnBackInvokedDispatcher exists only from API 33, so older versions rely on onBackPressed
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) BackDispatch.registerBackCallback(getOnBackInvokedDispatcher(), new ActivityBackCallback(this, 0));
    }

    public void setupWebView() {
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        settings.setUserAgentString(settings.getUserAgentString() + " OBMETO-Dispatch-Dictation/1");
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new DriverWebViewClient(this, 0));
        webView.setWebChromeClient(new DriverWebChromeClient(this, 0));
        // A height of 0 with a weight of 1 makes the WebView take all the vertical space left
        // below the two buttons.
        contentLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    // Delivers dictation only to the page that requested it, and only on the voice-courses screen.
    public void sendDictationResult(String text, String error) {
        // The stored URL is cleared before any check, so each request gets at most one delivery,
        // and a result that fails the checks is dropped rather than kept.
        String target = dictationPageUrl;
        dictationPageUrl = null;
        // The match is an exact string match, so any navigation after the request, even a change
        // to the query, drops the result.
        if (target == null || !target.equals(webView.getUrl())) return;
        boolean voiceCourses = false;
        // A URI that fails to parse leaves voiceCourses false, so nothing is sent.
        if (UrlPolicy.isDispatchUrl(target)) try {
            voiceCourses = "/admin/voice-courses".equals(new URI(target).getRawPath());
        } catch (Exception ignored) {}
        if (!voiceCourses) return;
        // A null text is sent as an empty string, and longer transcripts are cut to their first
        // 12000 characters.
        String transcript = text == null ? "" : text.substring(0, Math.min(text.length(), 12000));
        // JSONObject.quote turns both values into quoted, escaped string literals, so the
        // transcript cannot break out of the script.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('obmeto-dictation',{detail:{text:" + JSONObject.quote(transcript) + ",error:" + JSONObject.quote(error) + "}}));", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MICROPHONE) {
            ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognition alternative is used. A result that is not RESULT_OK sends
            // empty text with the error "cancelled", while OK with no results sends empty text and
            // an empty error.
            String text = resultCode == RESULT_OK && results != null && !results.isEmpty() ? results.get(0) : "";
            sendDictationResult(text, resultCode == RESULT_OK ? "" : "cancelled");
            return;
        }
        // parseResult gives null for a cancelled pick. Clearing the callback afterwards makes sure
        // each chooser request is answered once.
        if (requestCode != 501 || fileCallback == null) return;
        fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        fileCallback = null;
    }

    @Override
    public void onBackPressed() { if (webView.canGoBack()) webView.goBack(); else finish(); }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // An outstanding file request is answered with null so the page's chooser call is
        // completed before the WebView goes away.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        if (webView != null) {
            // The WebView is detached from the layout before destroy is called on it.
            contentLayout.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }
}
