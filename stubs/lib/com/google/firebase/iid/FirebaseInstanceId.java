// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid, old API with the
// no-argument getToken()). The real token comes from Google's servers; here it is a random id made
// once per installation and kept in the app's shared preferences.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid.stand-in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    /**
     * Kept for processes with no application to store it in (plain JVM code).
     */
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        Application application = currentApplication();
        if (application == null) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            return token;
        }
        SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, 0);
        String stored = preferences.getString(KEY_TOKEN, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, stored).apply();
        }
        return stored;
    }

    /**
     * The library finds the app through FirebaseApp; this stand-in asks the framework for the
     * running application, as getInstance() takes no context.
     */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
