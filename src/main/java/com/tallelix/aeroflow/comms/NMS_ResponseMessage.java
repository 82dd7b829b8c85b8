/*
 * Names the reply codes that NMS_Response.getResponseType can match, with UNKNOWN as its fallback.
 */
package com.tallelix.aeroflow.comms;

public class NMS_ResponseMessage {

    public enum Type {AAT_OK, GSAOK, AAT_ERROR, AAT_DEL, GSAEMPTY, IPOK, NODATA, UNKNOWN}

}
