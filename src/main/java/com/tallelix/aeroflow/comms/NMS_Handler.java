/*
 * Client for the NMS server. Each request encrypts one request line built from the stored user id,
 * the message, the value and a fixed pass, connects, then sends and reads until a recognised reply
 * arrives. Connecting is tried up to three times, and sending is tried up to the configured count
 * on the one socket. Each outcome closes the writer, reader and socket before returning. encrypt
 * and decrypt use the same space prefix, AES and Base64 scheme as the Alexa handler.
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

public class NMS_Handler {
    private static final String TAG = "NMS_Handler";
    private static final byte[] NMS_KEY_VALUE = ("NMS_PLACEHOLDER_NMS_PLACEHOLDER_").getBytes();
    private static final byte[] NMS_INIT_VECTOR = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    private static final String NMS_REQUEST_PASS = "NMS_PASS_PLACEHOLDER";

    /**
     * Set from cwl at construction and placed in every request built by buildNMSRequest.
     */
    private String idU=null;
    private AES256Cipher cipher;
    private InetAddress remoteAddress = null;

    private int remotePort = -1;


    protected NMS_Handler(String cwl,InetAddress ia, int port) {
        idU=cwl;
        remoteAddress = ia;
        remotePort = port;

        // One cipher per handler, reused for every request and reply through it.
        cipher = new AES256Cipher(NMS_INIT_VECTOR,NMS_KEY_VALUE);
    }

    protected NMS_Handler(String cwl,String ip, int port) throws UnknownHostException {
        // Globals.local may rewrite the host first; an unresolved name throws
        // UnknownHostException, and NMSConnection then keeps no handler.
        this(cwl,InetAddress.getByName(Globals.local(ip)), port);
    }




    private NMS_Response send(String data, PrintWriter out, BufferedReader in) {
        String response = "";


        try {


            out.println(data);
            out.flush();

            // one line however it is split
            response = in.readLine();

            // A null from readLine means the server closed the stream before sending a line.
            if (response == null) {

                return null;

            } else {

                // Decryption or parse errors fall into the catch below and also yield null, so
                // request treats them like no reply.
                return NMS_Response.fromJson(decrypt(response));

            }
        } catch (Exception e) {

            return null;
        }

    }




    /**
     * Returns the parsed reply for a recognised type. It returns null when encryption fails, the
     * socket cannot be opened, every attempt is empty, the type is unknown, an exception occurs or
     * the thread is interrupted.
     */
    protected NMS_Response request(String ms, String vl) {
        String dataToSend="";
        PrintWriter out = null;
        BufferedReader in = null;
        Socket nmsSocket = null;


        try {

            // The request is encrypted once here and the same text is re-sent on every attempt; a
            // failure at this point ends the call before any socket is opened.
            dataToSend=buildNMSRequest(ms,vl);

        } catch (Exception e3) {
            return null;
        }

        int tries = 0;
        while (true) {

            // Allows three connect attempts, each bounded by the NMS connect timeout; a success
            // breaks out with nmsSocket connected.
            if (tries >= 3) {
                break;
            }
            tries++;

            try {
                nmsSocket = new Socket();
                nmsSocket.connect(new InetSocketAddress(remoteAddress, remotePort),Globals.TIMEOUT_REQUEST_NMS );

                break;
            } catch (Exception e2) {

                if (tries == 10) {
                    return null;
                }

                try {
                    // Short fixed pause between connect attempts, separate from the one-second
                    // pause between sends.
                    Thread.sleep(50);

                } catch (Exception e4) {
                }
                continue;

            }
        }


        try {

            // If all three connects failed, nmsSocket is left unconnected, so getOutputStream
            // throws and this catch closes it and returns null.
            out = new PrintWriter(nmsSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(nmsSocket.getInputStream()));

        } catch (Exception e2) {

            if (out != null) {
                out.close();
            }

            if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
                try {
                    nmsSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        // Up to three send attempts on the one connection. After each null reply (closed stream,
        // failed decrypt or unparseable JSON) the thread pauses one second before trying again.
        for (int i = 1; i <= Globals.RETRIES_REQUEST_NMS; i++) {


            try {

                NMS_Response response = send(dataToSend, out, in);

                if (response == null) {

                    try {
                        Thread.sleep(Globals.SLEEP_BETWEEN_RETRIES_NMS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // Restores the interrupt flag and leaves the loop, falling through to the
                        // cleanup after it, which returns null.
                        break;
                    }
                    continue;
                } else {

                    // Every listed type closes the writer, reader and socket and returns the
                    // response unchanged, and the cases differ only in label. NMSConnection then
                    // decides what to return from the message text.
                    switch (response.getResponseType()) {


                        case AAT_OK: {

                            out.close();
                            try {
                                in.close();
                            } catch (IOException e) {
                            }

                            //close socket
                            if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
                                try {
                                    nmsSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            return response;

                        }

                        case GSAOK: {

                            out.close();
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                            if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
                                try {
                                    nmsSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            return response;

                        }

                        case AAT_ERROR: {

                            out.close();
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                            if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
                                try {
                                    nmsSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            return response;


                        }

                        case AAT_DEL: {

                            out.close();
                            try {
                                in.close();
                            } catch (IOException e) {
                            }

                            if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
                                try {
                                    nmsSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            return response;

                        }


                        case GSAEMPTY: {


                            out.close();
                            try {
                                in.close();
                            } catch (IOException e) {
                            }

                            if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
                                try {
                                    nmsSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return response;

                        }


                        case IPOK: {
                            out.close();
                            try {
                                in.close();
                            } catch (IOException e) {
                            }

                            if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
                                try {
                                    nmsSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return response;

                        }


                        case NODATA: {

                            out.close();
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                            if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
                                try {
                                    nmsSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return response;


                        }


                        // Any unlisted type counts as a failure: resources are closed and null is
                        // returned with no further attempts.
                        default:
                            out.close();
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                            if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
                                try {
                                    nmsSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return null;
                    }

                }
            } catch (Exception e) {
                // Any exception in this attempt closes everything and ends the request with null
                // rather than retrying.
                out.close();
                try {
                    in.close();
                } catch (IOException e1) {
                }
                if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
                    try {
                        nmsSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                return null;
            }

        }

        // Reached when every attempt returned null or the pause was interrupted.
        out.close();
        try {
            in.close();
        } catch (IOException e) {
        }
        if ((nmsSocket != null) && (!nmsSocket.isClosed())) {
            try {
                nmsSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private String buildNMSRequest(String msg, String vl) throws Exception {
        // The request JSON comes from NMS_Request's toString, built from the stored id, the
        // message, the value and the fixed pass, and is then encrypted as one line.
        return encrypt(new NMS_Request(idU, msg, vl,NMS_REQUEST_PASS).toString());
    }

    private String encrypt(String value) throws Exception {
        String v=new String(value);
        String v1= "                                                                "; //blank prefix added before encryption
        v=v1+v;
        return Base64.encode(cipher.encrypt(v.getBytes()));
    }


    private String decrypt(String encrypted) throws Exception {

        // trim drops the leading space prefix and any trailing whitespace before the JSON is
        // parsed.
        return new String(cipher.decrypt(Base64.decode(encrypted)),"UTF-8").trim();
    }


}
