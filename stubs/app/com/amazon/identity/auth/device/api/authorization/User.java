/* Stand-in for the Login with Amazon sign-in SDK: the signed-in user's profile. */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class User {

    private final String userId;
    private final String userName;

    User(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Reports at once the user held in AuthorizationManager.user, or onError when none is set; the
     * real SDK fetches the profile from Amazon instead.
     */
    public static void fetch(Context context, Listener<User, AuthError> listener) {
        User user = AuthorizationManager.user;
        if (user != null) {
            listener.onSuccess(user);
        } else {
            listener.onError(new AuthError("No user is signed in"));
        }
    }
}
