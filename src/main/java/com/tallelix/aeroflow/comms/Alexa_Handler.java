/*
 * Exchanges one encrypted line with the Alexa server over TCP. request opens a socket and calls
 * send up to the configured retry count on that same connection. send prefixes the text with
 * spaces, AES-encrypts and Base64-encodes it, writes it as one line, then reads one line back,
 * decrypts it and parses it into an Alexa_Response. Every failure inside send becomes null, which
 * request treats as a reason to pause and retry. request closes the streams and socket on every
 * exit.
 */
package com.tallelix.aeroflow.comms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.kobjects.base64.Base64;

public class Alexa_Handler {
    private static final String LOG_TAG = "Alexa_Handler";

    private static final byte[] KEY_VALUE = "KEY_PLACEHOLDER_KEY_PLACEHOLDER_".getBytes();
    private static final byte[] INIT_VECTOR = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    private AES256Cipher cipher = new AES256Cipher(INIT_VECTOR,KEY_VALUE);

    private InetAddress remoteAddress = null;

    private int remotePort = -1;

    protected Alexa_Handler(InetAddress ia, int port) {
        remoteAddress = ia;
        remotePort = port;
    }

    protected Alexa_Handler(String ip, int port) throws UnknownHostException {
        // Globals.local may rewrite the host before lookup; getByName throws UnknownHostException
        // when the name cannot be resolved, and AlexaConnection then keeps no handler.
        this(InetAddress.getByName(Globals.local(ip)), port);
    }

    private String buildRequest(String data) throws Exception {
        return encrypt(data);
    }

    private String encrypt(String value) throws Exception {

        String v=new String(value);
        String v1= "                                                                "; //blank prefix added before encryption
        v=v1+v;
        return Base64.encode(cipher.encrypt(v.getBytes()));
    }

    private String decrypt(String encrypted) throws Exception {

        // trim strips a leading space prefix and any trailing whitespace from the decrypted reply
        // before it is cut and parsed.
        return new String(cipher.decrypt(Base64.decode(encrypted)),"UTF-8").trim();
    }


    private Alexa_Response send(String data, PrintWriter out, BufferedReader in) {
        String response = "";
        int i;

        try {

            out.println(buildRequest(data));
            //really do not need to flush since it is either autoflush or gets closed
            // Read server response, one line however it is split
            response = in.readLine();

            if (response == null) {
                //socket closed?
                return null;
            }

            response = decrypt(response);
            // Only the text up to and including the first closing brace is parsed; for a decrypted
            // line {"rst":"OK"}xyz the brace is at index 11, so substring(0, 12) keeps
            // {"rst":"OK"}.
            i = response.indexOf('}');
            if (i < 0) {
                return null;
            } else {
                i = i + 1;
                response = response.substring(0, i);
            }

            return Alexa_Response.fromJson(response);
        } catch (Exception e) {
            // Any error here becomes null so that request retries, including a read timeout, bad
            // Base64, a padding failure or JSON that Gson rejects.
            return null;
        }

    }


    protected Alexa_Response request(String data) {
        PrintWriter out = null;
        BufferedReader in = null;
        Socket socket = null;


        try {

            socket = new Socket();

            socket.connect(new InetSocketAddress(remoteAddress, remotePort));
            // The read timeout makes readLine in send give up after this many milliseconds instead
            // of blocking, so a silent server leads to a retry.
            socket.setSoTimeout(Globals.TIMEOUT_REQUEST_Alexa);

            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // Each attempt re-encrypts and re-sends the whole request on the same connection. A
            // connected but silent server keeps this busy for about six seconds: three one-second
            // read timeouts, each followed by a one-second pause.
            for (int i = 1; i <= Globals.RETRIES_REQUEST_Alexa; i++) {

                Alexa_Response response = send(data, out, in);

                if (response == null) {
                    // no response, retry
                    try {
                        Thread.sleep(Globals.SLEEP_BETWEEN_RETRIES_Alexa);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the caller can still see it, then stops
                        // without further attempts.
                        Thread.currentThread().interrupt();
                        return null;
                    }
                    continue;
                }

                return response;

            }


            return null;

        } catch (Exception e) {
            return null;
        } finally {
            // This cleanup runs on every path, including the returns inside the loop.
            if (out != null) {
                out.close();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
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
