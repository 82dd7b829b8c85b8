/* Stand-in for the Login with Amazon sign-in SDK: a permission asked for at sign-in (all are granted here). */
package com.amazon.identity.auth.device.api.authorization;

public class Scope {

    private final String name;

    Scope(String name) {
        this.name = name;
    }
}
