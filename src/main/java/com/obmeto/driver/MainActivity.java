/*
 * Runs the driver portal in a full-screen WebView that always starts from APP_URL and exposes
 * DriverWebBridge to pages as "ObmetoNative". Public fields carry state from a request to its
 * answer: fileCallback and cameraUri for pick or capture (401), pendingPermissionRequest and
 * awaitingCameraPermission for the camera (403), geoCallback, geoOrigin and
 * awaitingLocationPermission for location (402), and awaitingNotificationPermission (404).
 * startLocationTracking asks for location, then on API 33+ for notifications, before starting
 * DriverLocationService in the foreground. Each permission answer resumes the step that asked for
 * it.
 */
package com.obmeto.driver;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ui.EventMetadata;

import compat.InsetsHelper;

import java.util.ArrayList;

import app.bridge.ActivityBackCallback;
import app.bridge.BackDispatch;
import app.bridge.BackScriptCallback;
import app.bridge.DriverWebBridge;
import app.bridge.DriverWebViewClient;
import app.bridge.DriverWebChromeClient;

import util.PermissionChecker;

public final class MainActivity extends Activity {
    private static final String APP_URL = "https://portal.fleet.example/native-driver/app";
    private static final int REQUEST_FILE_CHOOSER = 401;
    private static final int REQUEST_LOCATION_PERMISSION = 402;
    private static final int REQUEST_CAMERA_PERMISSION = 403;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 404;

    public WebView webView;
    public ValueCallback<Uri[]> fileCallback;
    public Uri cameraUri;
    public boolean awaitingCameraPermission;
    public boolean awaitingLocationPermission;
    public boolean awaitingNotificationPermission;
    public boolean cookiesCleared;
    public PermissionRequest pendingPermissionRequest;
    public GeolocationPermissions.Callback geoCallback;
    public String geoOrigin;

    // Only HTTPS pages on the portal host are treated as the app's own.
    public static boolean isTrustedPortalUrl(MainActivity activity, Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && "portal.fleet.example".equalsIgnoreCase(uri.getHost());
    }

    public boolean hasLocationPermission() {
        // Either fine or coarse location is enough.
        return PermissionChecker.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void startLocationTracking() {
        // The flag lets the 402 result call this method again once permission is granted, so
        // tracking resumes from the top.
        if (!hasLocationPermission()) {
            awaitingLocationPermission = true;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        // On API 33+ the service start waits for the notification request. The 404 handler starts
        // the service whether or not that permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionChecker.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            awaitingNotificationPermission = true;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        } else {
            startForegroundService(new Intent(this, DriverLocationService.class));
        }
    }

    /**
     * Capture requires cameraUri to be set before the call. Without it the pending callback gets
     * null and all camera state is reset.
     */
    public void launchFileChooser(boolean multiple, boolean capture) {
        if (capture) {
            if (cameraUri == null) {
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = null;
                cameraUri = null;
                awaitingCameraPermission = false;
                return;
            }
            // The three extras ask the camera app for the back lens, and the grant flags let it
            // read and write the photo at cameraUri.
            try {
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                captureIntent.putExtra("android.intent.extras.CAMERA_FACING", CameraCharacteristics.LENS_FACING_BACK);
                captureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", false);
                captureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(captureIntent, REQUEST_FILE_CHOOSER);
                return;
            } catch (Exception e) {
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = null;
                cameraUri = null;
                awaitingCameraPermission = false;
                return;
            }
        }
        // The picker offers only JPEG, PNG, HEIC and HEIF images, and allows several of them only
        // when multiple is true.
        Intent choice = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        choice.addCategory(Intent.CATEGORY_OPENABLE);
        choice.setType("image/*");
        choice.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        choice.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/heic", "image/heif"});
        // Capture and picking share code 401, so one onActivityResult branch handles both.
        startActivityForResult(Intent.createChooser(choice, getString(R.string.app_name)), REQUEST_FILE_CHOOSER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionChecker.setupWindow(getWindow());
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(7, 21, 38));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(244, 248, 251));
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        InsetsHelper.setInsetsListener(root, new EventMetadata(23));
        root.requestApplyInsets();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUserAgentString(settings.getUserAgentString() + " OBMETO-Driver/0.4.58");
        // The renderer stays at important priority, and the true argument lets that priority drop
        // while the view is not visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.addJavascriptInterface(new DriverWebBridge(this), "ObmetoNative");
        webView.setWebViewClient(new DriverWebViewClient(this, 1));
        webView.setWebChromeClient(new DriverWebChromeClient(this, 1));
        // Runs on every create, so the channel is ensured and a token request is made each time.
        DriverMessagingService.initNotifications(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackDispatch.registerBackCallbackLegacy(getOnBackInvokedDispatcher(), new ActivityBackCallback(this, 1));
        }

        // A restore is kept only if the restored page is exactly APP_URL. For example, a saved
        // "APP_URL?tab=x" triggers a fresh load.
        if (savedInstanceState == null) {
            webView.loadUrl(APP_URL);
        } else if (webView.restoreState(savedInstanceState) == null || !APP_URL.equals(webView.getUrl())) {
            webView.loadUrl(APP_URL);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FILE_CHOOSER || fileCallback == null) {
            return;
        }

        // Sources are tried in order: ClipData for multiple picks, then the single data URI, then
        // cameraUri. The camera fallback covers capture apps that return no data after writing to
        // EXTRA_OUTPUT.
        ArrayList<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK) {
            if (data != null && data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data != null && data.getData() != null) {
                uris.add(data.getData());
            } else if (cameraUri != null) {
                uris.add(cameraUri);
            }
        }

        // An empty list, from a cancel or a result with nothing in it, becomes null for the page.
        // The callback and camera state are then cleared so a new request can start.
        fileCallback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
        fileCallback = null;
        cameraUri = null;
        awaitingCameraPermission = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Cookies are written to persistent storage each time the screen is paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // One camera answer serves up to two waiters. Any pending WebView request is granted only
        // video capture or denied, and any pending photo capture is launched or cancelled.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            boolean camera = PermissionChecker.checkPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (pendingPermissionRequest != null) {
                if (camera) {
                    pendingPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    pendingPermissionRequest.deny();
                }
                pendingPermissionRequest = null;
            }

            if (awaitingCameraPermission) {
                awaitingCameraPermission = false;
                if (camera) {
                    // This relies on cameraUri still holding the value set before the permission
                    // request.
                    launchFileChooser(false, true);
                } else {
                    if (fileCallback != null) fileCallback.onReceiveValue(null);
                    fileCallback = null; cameraUri = null; awaitingCameraPermission = false;
                }
            }
            return;
        }

        // The service starts once the notification dialog is answered, even if the permission was
        // refused.
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            if (awaitingNotificationPermission) {
                awaitingNotificationPermission = false;
                startForegroundService(new Intent(this, DriverLocationService.class));
            }
            return;
        }

        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // The geolocation callback gets retain false, so WebView does not remember the
            // decision and asks again next time.
            boolean granted = hasLocationPermission();
            if (geoCallback != null) {
                geoCallback.invoke(geoOrigin, granted, false);
                geoCallback = null; geoOrigin = null;
            }
            if (granted && awaitingLocationPermission) {
                startLocationTracking();
            }
            // The flag is cleared in every case, so a refusal ends the tracking attempt until
            // startLocationTracking is called again.
            awaitingLocationPermission = false;
        }
    }

    /**
     * Back is handled by the page rather than the WebView history, and the script's result goes to
     * BackScriptCallback together with this activity.
     */
    @Override
    public void onBackPressed() {
        // If the page defines no obmetoDriverBack function, the script yields null to the
        // callback.
        webView.evaluateJavascript("typeof window.obmetoDriverBack === 'function' ? window.obmetoDriverBack() : null",
            new BackScriptCallback(this));
    }

}
