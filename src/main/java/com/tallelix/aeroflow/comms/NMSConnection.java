/*
 * Turns an NMS exchange into one string for callers. The handler returns a parsed response, and
 * NMSRequest returns either its message or its value, depending on whether the message reports
 * success.
 */
package com.tallelix.aeroflow.comms;

import java.net.UnknownHostException;

public class NMSConnection {

    private NMS_Handler HandlerNMS = null;

    public NMSConnection(String cwl) {
        try {
            HandlerNMS = new NMS_Handler(cwl, Globals.HOST_NMS, Globals.PORT_NMS);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public String sendtoNMSandRcvResp(String ms, String vl) {
        return NMSRequest(ms, vl);
    }


    private String NMSRequest(String ms, String vl) {
        String endResponseMsg = null;

        // Null here means the host did not resolve or the handler got no usable reply.
        NMS_Response response = HandlerNMS == null ? null : HandlerNMS.request(ms, vl);
        if (response == null) {
            return endResponseMsg;
        }


        String responseMs = response.NMSgetMs();

        // indexOf gives -1 when the text is absent, so this branch runs only when ms holds neither
        // GSAOK nor IPOK. A message "NODATA" is returned as is, while "GSAOK" returns the vl
        // payload instead.
        if ((responseMs.indexOf("GSAOK") <= -1) && (responseMs.indexOf("IPOK") <= -1)) {
            endResponseMsg = response.NMSgetMs();

        } else {

            endResponseMsg = response.NMSgetVl();

        }

        return endResponseMsg;


    }

}
