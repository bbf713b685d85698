/*
 * On success, casts the result to a String and saves it with apply, which writes asynchronously; a
 * non-String result throws ClassCastException.
 */
package callbacks;

import android.content.Context;
import android.content.ContextWrapper;

import tasks.SuccessListener;

/**
 * Mode 3 stores a fetched push token under "token" in the "push" preferences.
 */
public final class TaskListener implements SuccessListener {
    public final int mode;
    public final ContextWrapper wrapper;

    public TaskListener(int mode, ContextWrapper wrapper) {
        this.mode = mode;
        this.wrapper = wrapper;
    }

    @Override
    public void onSuccess(Object token) {
        // A null token removes the key, since putString treats null as remove.
        wrapper.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", (String) token).apply();
    }
}
