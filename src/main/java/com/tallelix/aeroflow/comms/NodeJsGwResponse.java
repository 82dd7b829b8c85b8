/*
 * Gson maps the rc field of a reply into this holder, and fromJson returns null instead of
 * throwing on malformed text.
 */
package com.tallelix.aeroflow.comms;

import com.google.gson.Gson;

public class NodeJsGwResponse {

    private String rc;

    public String getRc() {
        return rc;
    }


    public static NodeJsGwResponse fromJson(String in) {
        try {
            Gson g = new Gson();
            return g.fromJson(in, NodeJsGwResponse.class);
        } catch (Exception e) {
            return null;
        }

    }

}
