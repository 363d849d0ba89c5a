/*
 * Stand-in for the push service's instance-id client (com.google.firebase.iid), a sign-in and
 * messaging service that is not rebuilt here. Called members only.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Gives this installation one push token, made when it is first asked for.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public String getToken() {
        return token;
    }
}
