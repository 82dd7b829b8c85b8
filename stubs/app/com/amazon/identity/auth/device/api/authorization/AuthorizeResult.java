/* Stand-in for the Login with Amazon sign-in SDK: the result of a sign-in or token request. */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {

    private final String accessToken;

    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
