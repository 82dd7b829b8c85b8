/* Stand-in for the Login with Amazon sign-in SDK: the listener a RequestContext reports sign-in to. */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public interface AuthorizeListener extends Listener<AuthorizeResult, AuthError> {

    void onCancel(AuthCancellation cause);
}
