package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Stand-in for AndroidX's ServiceCompat foreground start: the location service type. */
public final class ForegroundServiceHelper {
    private static final int NOTIFICATION_ID = 74;

    private ForegroundServiceHelper() {}

    public static void startForegroundApi34(Service service, Notification notification) {
        // The type is fixed to location, where ServiceCompat.startForeground takes it as an
        // argument.
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    public static void startForegroundApi29(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
