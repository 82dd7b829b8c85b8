/* Stand-in for the Login with Amazon sign-in SDK: the callback of its calls. */
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {

    void onSuccess(T result);

    void onError(U error);
}
