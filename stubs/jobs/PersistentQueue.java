package jobs;

import android.content.SharedPreferences;

import java.util.ArrayDeque;

/** Stand-in for Firebase's shared-preferences queue: entries saved under one key. */
public final class PersistentQueue {
    public final ArrayDeque<String> entries = new ArrayDeque<>();
    public final SharedPreferences preferences;
    public final String key;
    public final String separator;

    public PersistentQueue(SharedPreferences preferences, String key, String separator) {
        this.preferences = preferences;
        this.key = key;
        this.separator = separator;
    }
}
