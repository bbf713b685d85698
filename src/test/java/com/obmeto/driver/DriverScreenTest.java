/*
 * These tests drive MainActivity's WebView through its shadows. They check which requests its
 * WebViewClient serves from bundled files, and how back presses, links, load errors and renderer
 * loss are handled. They also check how its WebChromeClient answers geolocation, camera and
 * file-chooser prompts. Permission flows are run by hand: trigger the prompt, read the request
 * code the activity asked with, record the grant in the shadow application, then call
 * onRequestPermissionsResult, so each answer arrives only after that last step. The nested classes
 * implement the framework callbacks and keep what the app handed them for the assertions.
 */
package com.obmeto.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DriverScreenTest extends DriverHost {
    /**
     * The app's entry page; most flows are expected to return here.
     */
    static final String APP = "https://portal.fleet.example/native-driver/app";

    ShadowWebView screen() {
        return shadowOf(activity.webView);
    }

    WebViewClient client() {
        return screen().getWebViewClient();
    }

    WebChromeClient chrome() {
        return screen().getWebChromeClient();
    }

    WebResourceResponse serve(String url) {
        // A null result means the client leaves the request to the WebView's own network loading
        // instead of serving it.
        return client().shouldInterceptRequest(activity.webView, WebRequest.page(url));
    }

    String pageIn(Locale locale) throws Exception {
        // Locale.setDefault changes the default for the whole JVM, which is why the caller
        // restores it in a finally block.
        Locale.setDefault(locale);
        return new String(serve(APP).getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A request still awaiting an answer shows granted null and denied false. It differs from both
     * a grant (granted holds the resources) and a refusal (denied true).
     */
    static final class PageRequest extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String origin, String resource) {
            this.origin = Uri.parse(origin);
            this.resources = new String[]{resource};
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * createIntent returns null, so any picker intent the tests inspect is one the app builds
     * itself.
     */
    static class Chooser extends WebChromeClient.FileChooserParams {
        final int mode;
        final boolean capture;

        Chooser(int mode, boolean capture) {
            this.mode = mode;
            this.capture = capture;
        }

        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /**
     * Keeps the last value delivered and how many times the app answered.
     */
    static final class Answer<T> implements ValueCallback<T> {
        T value;
        int calls;

        @Override public void onReceiveValue(T value) {
            this.value = value;
            calls++;
        }
    }

    @Test
    public void opensTheBundledPageByLanguage() throws Exception {
        Locale before = Locale.getDefault();
        try {
            assertEquals(APP, screen().getLastLoadedUrl());
            // The page served for APP carries the language of the current default locale.
            assertTrue(pageIn(Locale.ENGLISH).contains("lang=\"en\""));
            assertTrue(pageIn(new Locale("nl", "BE")).contains("lang=\"nl\""));
            // German has no page of its own here and gets the French one.
            assertTrue(pageIn(Locale.GERMAN).contains("lang=\"fr\""));
        } finally {
            Locale.setDefault(before);
        }
        // A language file can also be requested by name; it is served as HTML marked no-store so
        // it is never cached.
        WebResourceResponse file = serve("https://portal.fleet.example/native-driver/app-nl.html");
        assertEquals("text/html", file.getMimeType());
        assertEquals("no-store", file.getResponseHeaders().get("Cache-Control"));
        assertEquals(404, serve("https://portal.fleet.example/native-driver/missing.js").getStatusCode());
        // A path with a ".." segment gets 404 rather than resolving to app-en.html one level up.
        assertEquals(404, serve("https://portal.fleet.example/native-driver/../app-en.html").getStatusCode());
        // Portal paths outside /native-driver/ and other hosts give null, so they load normally.
        assertNull(serve("https://portal.fleet.example/driver/login"));
        assertNull(serve("https://other.example/native-driver/app"));
    }

    @Test
    public void backFollowsThePagesAnswer() {
        // Back is decided by the page: the activity evaluates a call to obmetoDriverBack and acts
        // in the callback.
        activity.onBackPressed();
        assertTrue(screen().getLastEvaluatedJavascript().contains("obmetoDriverBack"));
        // One callback is reused for three answers, because what a null answer does depends on the
        // URL loaded when it arrives.
        ValueCallback<String> answer = screen().getLastEvaluatedJavascriptCallback();
        // "true" means the page handled back itself, so the activity does nothing more.
        answer.onReceiveValue("true");
        activity.webView.loadUrl("https://portal.fleet.example/driver/tours");
        // A null answer on a portal page other than the entry page keeps the activity open and
        // reloads APP.
        answer.onReceiveValue(null);
        assertFalse(activity.isFinishing());
        assertEquals(APP, screen().getLastLoadedUrl());
        activity.webView.loadUrl("https://portal.fleet.example/driver/login");
        // A null answer on the login page closes the activity.
        answer.onReceiveValue(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesWhenThePageSaysFalse() {
        activity.onBackPressed();
        // "false" from the entry page closes the activity.
        screen().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksGoToDispatchOtherAppsOrTheBundledPage() {
        WebView view = activity.webView;
        // A true result means the WebView does not load the link. The admin host is handed to
        // DispatchActivity with the link in the "url" extra.
        assertTrue(client().shouldOverrideUrlLoading(view, WebRequest.page("https://admin.fleet.example/admin/tours")));
        Intent dispatch = shadowOf(activity).getNextStartedActivity();
        assertEquals(DispatchActivity.class.getName(), dispatch.getComponent().getClassName());
        assertEquals("https://admin.fleet.example/admin/tours", dispatch.getStringExtra("url"));

        // Links to any other host go to whatever app handles ACTION_VIEW.
        assertTrue(client().shouldOverrideUrlLoading(view, WebRequest.page("https://maps.example.org/route")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://maps.example.org/route", outside.getDataString());

        // Ordinary portal pages stay in the WebView.
        assertFalse(client().shouldOverrideUrlLoading(view, WebRequest.page("https://portal.fleet.example/driver/tours")));
        view.loadUrl("https://portal.fleet.example/driver/tours");
        // /driver/app is not loaded from the network: the client blocks it and loads the bundled
        // APP instead.
        assertTrue(client().shouldOverrideUrlLoading(view, WebRequest.page("https://portal.fleet.example/driver/app")));
        assertEquals(APP, screen().getLastLoadedUrl());
    }

    @Test
    public void geolocationIsAskedOnlyForThePortal() {
        boolean[] allowed = new boolean[2];
        // allowed[0] is set to !allow, so it reads true only if the foreign origin was refused at
        // once.
        chrome().onGeolocationPermissionsShowPrompt("https://other.example", (origin, allow, retain) -> allowed[0] = !allow);
        assertTrue(allowed[0]);
        chrome().onGeolocationPermissionsShowPrompt(PORTAL, (origin, allow, retain) -> allowed[1] = allow);
        // For the portal the callback is held while the activity asks for location with request
        // code 402. allowed[1] stays false until the result arrives.
        assertEquals(402, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(allowed[1]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 0 is PERMISSION_GRANTED, and only now is the held callback answered with allow true.
        activity.onRequestPermissionsResult(402, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(allowed[1]);
    }

    @Test
    public void cameraIsGrantedOnlyToThePortalAfterTheGrant() {
        PageRequest foreign = new PageRequest("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        PageRequest microphone = new PageRequest(PORTAL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(foreign);
        chrome().onPermissionRequest(microphone);
        // A foreign origin, and any portal resource other than video capture, are denied straight
        // away.
        assertTrue(foreign.denied && microphone.denied);

        PageRequest camera = new PageRequest(PORTAL, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(camera);
        // Without the camera permission the request stays open (granted still null) while request
        // code 403 is asked.
        assertNull(camera.granted);
        assertEquals(403, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(403, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);

        PageRequest again = new PageRequest(PORTAL, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(again);
        // Once CAMERA is held, a later camera request from the portal is granted immediately, with
        // no new permission round.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, again.granted);
    }

    @Test
    public void fileChooserAnswersWithPicksOrTheCameraPhoto() throws Exception {
        Answer<Uri[]> gallery = new Answer<>();
        // Multiple selection without capture opens a picker for a result under request code 401.
        chrome().onShowFileChooser(activity.webView, gallery, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(401, picker.requestCode);
        // The started intent wraps the actual picker in EXTRA_INTENT. That inner intent allows
        // multiple picks because the params asked for MODE_OPEN_MULTIPLE.
        assertTrue(picker.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri picked = Uri.parse("content://media/external/images/1");
        // A single picked item comes back as the result's data and reaches the page as a
        // one-element array.
        activity.onActivityResult(401, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, gallery.value);

        Answer<Uri[]> photo = new Answer<>();
        chrome().onShowFileChooser(activity.webView, photo, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, true));
        // With capture enabled the camera permission is asked first (403), and the capture intent
        // starts only after the grant.
        assertEquals(403, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(403, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // EXTRA_OUTPUT is a content URI under the app's own provider authority, so the camera app
        // writes the photo through it.
        assertEquals("com.obmeto.driver.files", output.getAuthority());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The three bytes written through the content resolver end up in a file under the cache
        // directory, at the URI path after "/cache/".
        assertEquals(3, new File(activity.getCacheDir(), output.getPath().substring("/cache/".length())).length());
        // The camera returns no data intent. With RESULT_OK the app answers with the output URI it
        // handed out, still under request code 401.
        activity.onActivityResult(401, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, photo.value);
    }

    @Test
    public void errorsReloadTheAppPageAndKeepOnlyTheSession() {
        WebView view = activity.webView;
        view.loadUrl("https://portal.fleet.example/driver/tours");
        // A load error on a portal page sends the WebView back to APP.
        client().onReceivedError(view, WebRequest.page("https://portal.fleet.example/driver/tours"), null);
        assertEquals(APP, screen().getLastLoadedUrl());

        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(PORTAL, "obmeto_driver_session=ab");
        // The oversized token goes with the 431 status below; both cookies are set on the portal
        // before the error.
        cookies.setCookie(PORTAL, "XSRF-TOKEN=huge");
        view.loadUrl("https://portal.fleet.example/driver/tours");
        client().onReceivedHttpError(view, WebRequest.page("https://portal.fleet.example/driver/tours"),
            new WebResourceResponse("text/html", "UTF-8", 431, "Request Header Fields Too Large", Collections.emptyMap(), null));
        // After a 431 only the session cookie survives. The XSRF cookie is gone, the WebView cache
        // is cleared and APP is loaded again.
        assertEquals("obmeto_driver_session=ab", cookies.getCookie(PORTAL));
        assertTrue(screen().wasClearCacheCalled());
        assertEquals(APP, screen().getLastLoadedUrl());
    }

    @Test
    public void rendererLossRecreatesTheScreen() {
        WebView lost = activity.webView;
        // Returning true tells WebView the app handled the lost renderer, so the app process is
        // not killed along with it.
        assertTrue(client().onRenderProcessGone(lost, null));
        // The dead WebView is destroyed inside the callback, but the activity is torn down only
        // once the main looper runs, so that step is posted.
        assertTrue(shadowOf(lost).wasDestroyCalled());
        assertFalse(activity.isDestroyed());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void bridgeAnswersVersionFeedbackNavigationAndUpdate() {
        assertEquals(458, bridge.appVersionCode());
        assertEquals("0.4.58", bridge.appVersionName());
        bridge.confirmScanFeedback();
        // The scan confirmation is performed as haptic feedback on the WebView itself.
        assertEquals(16, screen().lastHapticFeedbackPerformed());

        // With checkActivities on, the shadow only starts intents that have a registered resolver,
        // so each start below shows which intent the app chose.
        shadowOf(app).checkActivities(true);
        ResolveInfo navigationApp = new ResolveInfo();
        navigationApp.activityInfo = new ActivityInfo();
        navigationApp.activityInfo.packageName = "maps.app";
        navigationApp.activityInfo.name = "maps.app.Navigate";
        Intent navigate = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:50.85,4.35?q=50.85,4.35"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(navigate, navigationApp);
        // The geo: intent for these exact coordinates resolves, so it is the one started.
        bridge.openNavigation("50.85", "4.35");
        assertEquals("geo:50.85,4.35?q=50.85,4.35", shadowOf(activity).getNextStartedActivity().getDataString());

        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=51.2,3.2"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(maps, navigationApp);
        // No geo: resolver is registered for 51.2,3.2, so the app falls back to the web maps
        // intent built from the same coordinates.
        bridge.openNavigation("51.2", "3.2");
        assertEquals(maps.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

        // Resolution checks are off again, so the update page opens without any registered
        // handler.
        shadowOf(app).checkActivities(false);
        bridge.openAppUpdate();
        assertEquals("https://drivers.fleet.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
