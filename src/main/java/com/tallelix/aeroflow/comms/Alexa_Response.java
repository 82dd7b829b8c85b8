/*
 * Parsed form of an Alexa reply: Gson fills rst, cmd and idm from keys of the same names, leaving
 * null or 0 for absent keys. fromJson returns null instead of throwing on invalid JSON.
 */
package com.tallelix.aeroflow.comms;

import com.google.gson.Gson;

public class Alexa_Response {

    private String rst;
	private String cmd;
    private int idm;

    public String getRst() {
        return rst;
    }

	public String getCmd() {
		return cmd;
	}

    public int getIdm() {
        return idm;
    }



    public static Alexa_Response fromJson(String in) {
        try {
            Gson g = new Gson();
            return g.fromJson(in, Alexa_Response.class);
        } catch (Exception e) {
            return null;
        }

    }


}
