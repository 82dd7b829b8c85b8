/*
 * Holds the three string fields of a request and serialises them with Gson. toString yields a JSON
 * object keyed ms, vl and tk and leaves out any null field, as Gson does by default.
 */
package com.tallelix.aeroflow.comms;

import com.google.gson.Gson;

public class Alexa_Request {

    private String ms;

    private String vl;

    private String tk;

    public Alexa_Request() {
    }

    public Alexa_Request(String ms, String vl, String tk) {
        this.ms = ms;
        this.vl = vl;
        this.tk = tk;
    }

    public void setMs(String ms){    this.ms=ms; }
    public void setVl(String vl){    this.vl=vl; }
    public void setTk(String tk){    this.tk=tk; }


    @Override
    public String toString() {
        Gson o = new Gson();
        return o.toJson(this);
    }

}
