package messaging;

import android.content.Intent;

import tasks.CompletionCallback;

/** Stand-in for Firebase Messaging's pending intent record: the intent and what completes it. */
public final class MessageIntentHolder {
    public final Intent intent;
    public final CompletionCallback completion;

    public MessageIntentHolder(Intent intent, CompletionCallback completion) {
        this.intent = intent;
        this.completion = completion;
    }
}
