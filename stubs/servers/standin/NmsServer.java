/*
 * Stand-in for the NMS server (NMS_Handler, 203.0.113.5:4001, here 127.0.0.5:4001). It keeps one
 * value per idU: AAT stores the request's vl (AAT_OK) or, with an empty vl, deletes it (AAT_DEL);
 * GSA gives it back (GSAOK with vl) or GSAEMPTY; IP gives the address the client connected from
 * (IPOK with vl). Any other ms gets NODATA, a request it can't read AAT_ERROR.
 * In-process: new NmsServer().start(); stop().  Alone: main().
 */
package standin;

import com.google.gson.JsonObject;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class NmsServer extends CipherLineServer {

    private final Map<String, String> values = new HashMap<>();

    public NmsServer() {
        super("NMS_PLACEHOLDER_NMS_PLACEHOLDER_", at("127.0.0.5", 4001));
    }

    public static void main(String[] args) throws Exception {
        runForever(new NmsServer());
    }

    @Override
    synchronized String answer(JsonObject request, Socket client) {
        String idU = str(request, "idU");
        String ms = str(request, "ms");
        String vl = str(request, "vl");
        JsonObject reply = new JsonObject();
        if (idU == null || ms == null) {
            reply.addProperty("ms", "AAT_ERROR");
        } else if (ms.equals("AAT") && (vl == null || vl.isEmpty())) {
            values.remove(idU);
            reply.addProperty("ms", "AAT_DEL");
        } else if (ms.equals("AAT")) {
            values.put(idU, vl);
            reply.addProperty("ms", "AAT_OK");
        } else if (ms.equals("GSA")) {
            reply.addProperty("ms", values.containsKey(idU) ? "GSAOK" : "GSAEMPTY");
            reply.addProperty("vl", values.get(idU));
        } else if (ms.equals("IP")) {
            reply.addProperty("ms", "IPOK");
            reply.addProperty("vl", client.getInetAddress().getHostAddress());
        } else {
            reply.addProperty("ms", "NODATA");
        }
        return reply.toString();
    }
}
