package push;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase Messaging's RemoteMessage: the string data a message carries. */
public final class PushMessage {
    private final Map<String, String> data = new HashMap<>();

    public PushMessage(Bundle extras) {
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Keeps google. and gcm. keys, which RemoteMessage.getData drops.
            if (value instanceof String) data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
