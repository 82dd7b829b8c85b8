/*
 * Stand-in for org.kobjects.base64.Base64 (the kobjects Base64 helper, not served by Maven
 * Central): the two calls Alexa_Handler, NMS_Handler and NodeJsGwHandler make, handed on to
 * java.util.Base64. decode uses the MIME decoder, which skips the NULs and line ends the
 * handlers pass in with their read buffers.
 */
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
