/*
 * Gson parses a JSON reply into the two strings ms and vl, and getResponseType then maps ms onto
 * NMS_ResponseMessage.Type.
 */
package com.tallelix.aeroflow.comms;

import com.google.gson.Gson;

public class NMS_Response {

    private String ms;

    private String vl;

    public String NMSgetMs() {
        return ms;
    }

    public String NMSgetVl() {
        return vl;
    }

    // the type named by ms; UNKNOWN for anything else
    public NMS_ResponseMessage.Type getResponseType() {
        for (NMS_ResponseMessage.Type t : NMS_ResponseMessage.Type.values()) {
            // The match is exact and case-sensitive, so a null ms matches nothing and falls
            // through to UNKNOWN.
            if (t.name().equals(ms)) {
                return t;
            }
        }
        return NMS_ResponseMessage.Type.UNKNOWN;
    }


    public static NMS_Response fromJson(String in) {
        try {
            Gson g = new Gson();
            return g.fromJson(in, NMS_Response.class);
        } catch (Exception e) {
            return null;
        }

    }

}
