/*
 * A runnable whose mode picks one of two jobs: with mode 5 the owner is a chrome client and the
 * payload a web permission request, otherwise the owner is the messaging instance and the payload
 * a completion callback. Both are cast without checks, so each mode must be built with its
 * matching pair.
 */
package app.tasks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import app.bridge.DriverWebChromeClient;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obmeto.driver.MainActivity;

import java.util.Arrays;

import tasks.CompletionCallback;

import util.PermissionChecker;

/**
 * Mode 5 answers a page's permission request on the UI thread; mode 6 runs on the messaging
 * executor and completes the token request.
 */
public final class PermissionGrant implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object payload;

    public PermissionGrant(int mode, Object owner, Object payload) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 5: {
                // The activity is reached through the chrome client and serves both the origin
                // check and the camera request.
                MainActivity activity = (MainActivity) ((DriverWebChromeClient) owner).activity;
                PermissionRequest request = (PermissionRequest) payload;
                // Only the trusted portal may use the camera; every other request is denied.
                if (!MainActivity.isTrustedPortalUrl(activity, request.getOrigin())
                        || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    request.deny();
                } else if (PermissionChecker.checkPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // Only video capture is granted, even when the page asked for further
                    // resources.
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    // onRequestPermissionsResult answers the kept request.
                    activity.pendingPermissionRequest = request;
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 403);
                }
                return;
            }
            default: {
                // Every mode other than 5 lands here; the callback receives whatever currentToken
                // returns.
                FirebaseMessaging messaging = (FirebaseMessaging) owner;
                ((CompletionCallback) payload).complete(messaging.currentToken());
            }
        }
    }
}
