/*
 * Entry point to the Alexa server: the constructor builds a handler for the configured host and
 * port, and sends delegate to it, returning null if the host could not be resolved.
 */
package com.tallelix.aeroflow.comms;

import java.net.UnknownHostException;

public class AlexaConnection {
    private String LOG_TAG = "Alexa";

    private Alexa_Handler HandlerAlexa = null;

    public AlexaConnection() {
        try {
            HandlerAlexa = new Alexa_Handler(Globals.HOST_Alexa, Globals.PORT_Alexa);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }


    public Alexa_Response sendtoAlexaandRcvResp(String request) {
        return HandlerAlexa == null ? null : HandlerAlexa.request(request);
    }

}
