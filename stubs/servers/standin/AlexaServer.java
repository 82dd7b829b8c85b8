/*
 * Stand-in for the Alexa registration server (Alexa_Handler, 203.0.113.1:4015, here
 * 127.0.0.1:4015). It keeps the devices each Amazon user registered: ADD stores a zone's device
 * (one per installation and zone) and answers rst "ASOK"; DEL with ntidu removes that
 * installation's devices (cmd "DEL"), DEL without it all of the user's (cmd "DELALL"), rst being
 * the user. Every reply echoes idm. Anything else gets rst "ERROR".
 * In-process: new AlexaServer().start(); devices(user); stop().  Alone: main().
 */
package standin;

import com.google.gson.JsonObject;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AlexaServer extends CipherLineServer {

    private final Map<String, List<JsonObject>> devices = new HashMap<>();

    public AlexaServer() {
        super("KEY_PLACEHOLDER_KEY_PLACEHOLDER_", at("127.0.0.1", 4015));
    }

    public static void main(String[] args) throws Exception {
        runForever(new AlexaServer());
    }

    /** Copies of the device requests (ADD JSON) registered for the user, in order. */
    public synchronized List<JsonObject> devices(String user) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject device : devices.getOrDefault(user, List.of())) {
            copy.add(device.deepCopy());
        }
        return copy;
    }

    @Override
    synchronized String answer(JsonObject request, Socket client) {
        String cmd = str(request, "CMD");
        String user = str(request, "ADD".equals(cmd) ? "amazonUser" : "delUser");
        String ntidu = str(request, "ntidu");
        JsonObject reply = new JsonObject();
        if (user != null && "ADD".equals(cmd)) {
            List<JsonObject> list = devices.computeIfAbsent(user, u -> new ArrayList<>());
            list.removeIf(d -> Objects.equals(str(d, "ntidu"), ntidu) && Objects.equals(str(d, "devzone"), str(request, "devzone")));
            list.add(request.deepCopy());
            reply.addProperty("rst", "ASOK");
        } else if (user != null && "DEL".equals(cmd)) {
            if (ntidu != null) {
                devices.getOrDefault(user, new ArrayList<>()).removeIf(d -> ntidu.equals(str(d, "ntidu")));
            } else {
                devices.remove(user);
                cmd = "DELALL";
            }
            reply.addProperty("rst", user);
        } else {
            reply.addProperty("rst", "ERROR");
        }
        reply.addProperty("cmd", cmd);
        reply.addProperty("idm", request != null && request.has("idm") ? request.get("idm").getAsInt() : 0);
        return reply.toString();
    }
}
