package com.google.firebase.messaging;

import android.content.SharedPreferences;

import firebase.AppInstance;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Messaging: issues this install's push token, a random value made on first
 * use and kept in the stand-in's own preferences.
 */
public final class FirebaseMessaging {
    private static final Executor TOKEN_EXECUTOR = Executors.newSingleThreadExecutor();

    /** Whether the token call is switched off. */
    public final TokenSwitch tokenSwitch = new TokenSwitch();
    /** Fetches the token. */
    public final Executor tokenExecutor = TOKEN_EXECUTOR;
    private final AppInstance app;

    private FirebaseMessaging(AppInstance app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance(AppInstance app) {
        // Makes a new object on each call, where Firebase's getInstance returns the one instance
        // kept for the given app.
        return new FirebaseMessaging(app);
    }

    public String currentToken() {
        SharedPreferences preferences = app.context.getSharedPreferences("messaging-stand-in", 0);
        String token = preferences.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format("%02x", b));
            token = hex.toString();
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }

    public static final class TokenSwitch {
        public boolean isDisabled() {
            return false;
        }
    }
}
