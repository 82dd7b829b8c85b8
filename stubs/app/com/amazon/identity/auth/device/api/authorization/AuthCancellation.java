/* Stand-in for the Login with Amazon sign-in SDK: the cause of a cancelled sign-in (never cancelled here). */
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
}
