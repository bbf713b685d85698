package firebase;

import android.app.ActivityThread;
import android.content.Context;

/** Stand-in for FirebaseApp: the default app is this process's application. */
public final class AppInstance {
    public final Context context;

    private AppInstance(Context context) {
        this.context = context;
    }

    public static AppInstance getDefault() {
        // New per call, unlike FirebaseApp's single default.
        return new AppInstance(ActivityThread.currentApplication());
    }
}
