/* Stand-in for the Login with Amazon sign-in SDK: the error a sign-in call reports. */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
