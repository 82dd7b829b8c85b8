/*
 * Stand-in for the Login with Amazon sign-in SDK: signs in the user named by the system
 * properties aeroflow.amazonUserId and aeroflow.amazonUserName (defaults "standin-user" and
 * "Stand-in User"), without any network. The session is static, so it outlives the activity.
 * Listeners are called at once on the caller's thread.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

public class AuthorizationManager {

    static volatile User user;
    private static volatile String token;

    public static void authorize(AuthorizeRequest request) {
        user = new User(System.getProperty("aeroflow.amazonUserId", "standin-user"),
                System.getProperty("aeroflow.amazonUserName", "Stand-in User"));
        token = UUID.randomUUID().toString();
        AuthorizeListener listener = request.getRequestContext().getListener();
        if (listener != null) {
            listener.onSuccess(new AuthorizeResult(token));
        }
    }

    // the token is null when nobody is signed in
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(token));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        user = null;
        token = null;
        listener.onSuccess(null);
    }
}
