/* Stand-in for the Login with Amazon sign-in SDK: holds the screen's authorization listener. */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public class RequestContext {

    private AuthorizeListener listener;

    public static RequestContext create(Context context) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public AuthorizeListener getListener() {
        return listener;
    }

    // nothing is left pending: AuthorizationManager.authorize reports to the listener at once
    public void onResume() {
    }
}
