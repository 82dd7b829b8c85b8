/*
 * Holds the four string fields of a request and turns them into JSON with Gson when the object is
 * printed.
 */
package com.tallelix.aeroflow.comms;

import com.google.gson.Gson;

public class NMS_Request {

    private String idU;

    private String ms;

    private String vl;

    private String pass;

    public NMS_Request(String idU, String ms, String vl, String pass) {
        this.idU = idU;
        this.ms = ms;
        this.vl = vl;
        this.pass = pass;
    }


    @Override
    public String toString() {
        // Gson takes the field names idU, ms, vl and pass as the JSON keys.
        Gson o = new Gson();
        return o.toJson(this);
    }

}
