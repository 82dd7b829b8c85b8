/*
 * Builds the JSON command strings sent to the Alexa server. One command adds a device for a user
 * and zone, and the other two are DEL commands. Each method returns the serialised object, or null
 * if org.json rejects a value.
 */
package com.tallelix.aeroflow.comms;

import com.tallelix.aeroflow.utils.dbentities.Zone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple helpers for creating standard ALEXA Requests
 */
public class Alexa_Json {

    /**
     * The zone supplies both devzone, from its code, and devname, from its name, so dz must not be
     * null.
     */
    public static String addDevice(String strIdM, int ntidu, int devtipo, Zone dz, int devitems, String devmanufacturer, String devdescription, int serverNumber, int idm) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("CMD", "ADD");
            obj.put("amazonUser", strIdM);
            obj.put("ntidu", ntidu);
            obj.put("devtipo", devtipo);
            obj.put("devzone", dz.getCode());
            obj.put("devitems", devitems);
            obj.put("devmanufacturer", devmanufacturer);
            obj.put("devname", dz.getName());
            obj.put("devdescription", devdescription);
            obj.put("serverNumber", serverNumber);
            obj.put("idm", idm);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The only difference from DelAll is the ntidu field, which narrows the DEL command to that
     * entry.
     */
    public static String DelThis(String strIdM, int ntidu, int idm) {

        try {
            JSONObject obj = new JSONObject();
            obj.put("CMD", "DEL");

            obj.put("ntidu", ntidu);
            obj.put("delUser", strIdM);
            obj.put("idm", idm);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Same DEL command as DelThis but without ntidu, carrying only the user and idm.
     */
    public static String DelAll(String strIdM, int idm) {

        try {
            JSONObject obj = new JSONObject();
            obj.put("CMD", "DEL");

            obj.put("delUser", strIdM);
            obj.put("idm", idm);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }


}
