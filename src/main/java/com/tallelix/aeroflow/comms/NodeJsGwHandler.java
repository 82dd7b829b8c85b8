/*
 * Sends one line of data to a gateway over TCP and reads back one encrypted line as a
 * NodeJsGwResponse. The constructor resolves the host once. request wraps the client id and the
 * data in a JSON object, encrypts it with the AES256Cipher built from the two constants,
 * Base64-encodes it and writes it followed by a newline. The reply is read byte by byte up to a
 * newline, then Base64-decoded, decrypted, trimmed and parsed. Every failure, from connecting to
 * parsing, ends as a null result, and the socket is closed in the finally block.
 */
package com.tallelix.aeroflow.comms;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import com.google.gson.JsonObject;

import org.kobjects.base64.Base64;

public class NodeJsGwHandler {

    private static final byte[] GW_KEY_VALUE = "GWJ_PLACEHOLDER_GWJ_PLACEHOLDER_".getBytes();
    private static final byte[] GW_INIT_VECTOR = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    private static final int CONNECT_TRIES = 3;

    /**
     * Built once per handler from the fixed key and vector, and used for both the request and the
     * reply.
     */
    private AES256Cipher cipher = new AES256Cipher(GW_INIT_VECTOR, GW_KEY_VALUE);

    private String clientId = null;
    private InetAddress remoteAddress = null;

    private int remotePort = -1;

    public NodeJsGwHandler(String clientId, String host, int port) throws UnknownHostException {
        this.clientId = clientId;
        // The host is resolved here, so an unresolvable host makes the constructor throw
        // UnknownHostException instead of request failing later.
        remoteAddress = InetAddress.getByName(Globals.local(host));
        remotePort = port;
    }

    private String buildRequest(String data) throws Exception {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", clientId);
        obj.addProperty("data", data);
        // The whole JSON text is encrypted, so only Base64 text goes over the socket.
        return encrypt(obj.toString());
    }

    private String encrypt(String value) throws Exception {
        // decrypt trims its result, which strips this leading run of spaces again after the round
        // trip.
        String v1 = "                                                                "; //blank prefix added before encryption
        return Base64.encode(cipher.encrypt((v1 + value).getBytes("UTF-8")));
    }

    private String decrypt(String encrypted) throws Exception {

        // trim removes the blank prefix that encrypt adds, along with any trailing whitespace left
        // in the plaintext.
        return new String(cipher.decrypt(Base64.decode(encrypted)), "UTF-8").trim();
    }


    /**
     * Sends data to the NT through the gateway and returns the NT's reply as rc, or null when
     * there is no answer. Connecting is tried CONNECT_TRIES times; the reply line is then awaited
     * for up to RETRIES_REQUEST_GW_NODE_JS silent periods of SLEEP_BETWEEN_RETRIES_GW_NODE_JS_2 ms.
     */
    public NodeJsGwResponse request(String data) {
        Socket socket = null;

        try {
            // With CONNECT_TRIES at 3, a failure on tries 1 or 2 sleeps
            // SLEEP_BETWEEN_RETRIES_GW_NODE_JS_1 ms and tries again, while a failure on try 3
            // returns null without sleeping.
            for (int tries = 1; socket == null; tries++) {
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(remoteAddress, remotePort), Globals.TIMEOUT_REQUEST_GW_NODE_JS);
                } catch (IOException e) {
                    // The failed socket is closed and set to null, so the loop condition makes a
                    // fresh socket for the next try.
                    socket.close();
                    socket = null;
                    if (tries >= CONNECT_TRIES) {
                        return null;
                    }
                    Thread.sleep(Globals.SLEEP_BETWEEN_RETRIES_GW_NODE_JS_1);
                }
            }
            // From here on, each read blocks at most this many ms and then throws
            // SocketTimeoutException, which the read loop counts.
            socket.setSoTimeout(Globals.SLEEP_BETWEEN_RETRIES_GW_NODE_JS_2);

            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            // println adds the newline, and because autoflush is on, the writer flushes when it
            // does.
            out.println(buildRequest(data));

            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // i advances only on a timeout and never on a received byte, so the limit counts all
            // silent periods over the whole reply rather than consecutive ones.
            for (int i = 1; i <= Globals.RETRIES_REQUEST_GW_NODE_JS; ) {
                int b;
                try {
                    b = in.read();
                } catch (SocketTimeoutException e) {
                    i++;
                    continue;
                }
                // End of stream before any newline means the gateway closed the connection without
                // a complete reply.
                if (b == -1) {
                    return null;
                }
                if (b == '\n') {
                    // The newline itself is not stored, and the collected bytes are read as UTF-8
                    // text before Base64 decoding.
                    return NodeJsGwResponse.fromJson(decrypt(line.toString("UTF-8")));
                }
                line.write(b);
            }
            return null;

        } catch (Exception e) {
            return null;
        } finally {
            // A socket that the connect loop already closed and set to null is skipped here.
            if ((socket != null) && (!socket.isClosed())) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
