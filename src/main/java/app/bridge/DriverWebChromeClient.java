/*
 * Chrome client shared by both activities. Mode 1 checks geolocation and page permission requests
 * for the main activity, and other modes use the platform defaults. For file choosing, each
 * activity keeps one pending callback and cancels the previous one before a new picker starts. The
 * main activity also prepares a camera output file and may ask for the camera permission first.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.tasks.PermissionGrant;

import com.obmeto.driver.DispatchActivity;
import com.obmeto.driver.MainActivity;

import util.PermissionChecker;

import java.io.File;
import java.io.IOException;

public final class DriverWebChromeClient extends WebChromeClient {
   // 0: DispatchActivity, 1: MainActivity
   public final int mode;
   public final Activity activity;

   public DriverWebChromeClient(Activity activity, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
   }

   public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      switch(mode) {
      case 0:
      default:
         super.onGeolocationPermissionsShowPrompt(origin, callback);
         break;
      case 1:
         MainActivity mainActivity = (MainActivity) activity;
         // Origins outside the trusted portal are refused without a prompt, and the answer is not
         // retained.
         if (!MainActivity.isTrustedPortalUrl(mainActivity, Uri.parse(origin))) {
            callback.invoke(origin, false, false);
         } else if (!mainActivity.hasLocationPermission()) {
            // The origin and callback are kept on the activity so they can be answered once the
            // location permission result arrives.
            mainActivity.geoOrigin = origin;
            mainActivity.geoCallback = callback;
            mainActivity.awaitingLocationPermission = false;
            mainActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 402);
         } else {
            // Location is granted to the trusted origin with retain false, so WebView asks again
            // on the next request.
            callback.invoke(origin, true, false);
         }
      }

   }

   public void onPermissionRequest(PermissionRequest request) {
      switch(this.mode) {
      case 0:
      default:
         super.onPermissionRequest(request);
         break;
      case 1:
         ((MainActivity)this.activity).runOnUiThread(new PermissionGrant(5, this, request));
      }

   }

   public final boolean onShowFileChooser(WebView view, ValueCallback filePathCallback, FileChooserParams params) {
      switch(mode) {
      case 0:
         DispatchActivity dispatchActivity = (DispatchActivity)activity;
         ValueCallback previousCallback = dispatchActivity.fileCallback;
         // Only one chooser can be pending. The earlier callback gets null, which WebView treats
         // as a cancel, before the new callback is stored.
         if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
         }

         dispatchActivity.fileCallback = filePathCallback;

         try {
            dispatchActivity.startActivityForResult(params.createIntent(), 501);
         } catch (ActivityNotFoundException e) {
            // With no picker app available, the callback is answered at once and cleared, so the
            // page is not left waiting.
            dispatchActivity.fileCallback.onReceiveValue(null);
            dispatchActivity.fileCallback = null;
         }
         break;
      default:
         MainActivity mainActivity = (MainActivity)activity;
         boolean multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
         boolean captureEnabled = params.isCaptureEnabled();
         ValueCallback pendingCallback = mainActivity.fileCallback;
         Uri cameraUri = null;
         if (pendingCallback != null) {
            pendingCallback.onReceiveValue(null);
         }

         mainActivity.fileCallback = filePathCallback;

         // Prepare a file the camera can write the photo to.
         File cameraDir;
         try {
            cameraDir = new File(mainActivity.getCacheDir(), "camera");
            // cameraUri stays null if the cache subfolder cannot be created or the temp file
            // fails.
            if (cameraDir.exists() || cameraDir.mkdirs()) {
               File photo = File.createTempFile("fleet-", ".jpg", cameraDir);
               // The authority is the package name plus ".files", and it must match a FileProvider
               // declared for the app.
               cameraUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".files", photo);
            }
         } catch (IOException e) {
         }

         mainActivity.cameraUri = cameraUri;
         // When capture is wanted without the camera permission, the chooser waits for the
         // permission answer. Otherwise it opens now with the same flags.
         if (captureEnabled && PermissionChecker.checkPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mainActivity.awaitingCameraPermission = true;
            mainActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 403);
         } else {
            mainActivity.launchFileChooser(multiple, captureEnabled);
         }
         break;
      }

      // Returning true tells WebView that the stored callback will be answered; each branch either
      // stores it or answers it.
      return true;
   }
}
