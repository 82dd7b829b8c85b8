/*
 * Stand-in for the remote "Node JS" gateway (NodeJsGwHandler, 203.0.113.1:4001 and
 * 203.0.113.2:4001, here 127.0.0.1:4001 and 127.0.0.2:4001). Each request {"id","data"} has its
 * data sent as one UDP datagram to the NT (default 127.0.0.1:6653); the reply datagram, less its
 * last byte as UDPConnection.receiveMsg reads it, is answered as {"rc"}, rc missing when the NT
 * did not answer within 3 s. Each request handed on is logged as a "[GW] < data   > rc" line.
 * In-process: new GatewayServer().start(); servedAddresses(); stop().
 * Alone: main([ntHost ntPort]).
 */
package standin;

import com.google.gson.JsonObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class GatewayServer extends CipherLineServer {

    private static final int NT_TIMEOUT = 3000;

    private final InetSocketAddress nt;
    private final List<String> served = new ArrayList<>();

    public GatewayServer() {
        this("127.0.0.1", 6653);
    }

    public GatewayServer(String ntHost, int ntPort) {
        super("GWJ_PLACEHOLDER_GWJ_PLACEHOLDER_", at("127.0.0.1", 4001), at("127.0.0.2", 4001));
        nt = at(ntHost, ntPort);
    }

    public static void main(String[] args) throws Exception {
        runForever(args.length == 2 ? new GatewayServer(args[0], Integer.parseInt(args[1])) : new GatewayServer());
    }

    /** The local address ("127.0.0.1" or "127.0.0.2") that took each request, in order. */
    public synchronized List<String> servedAddresses() {
        return new ArrayList<>(served);
    }

    @Override
    String answer(JsonObject request, Socket client) {
        synchronized (this) {
            served.add(client.getLocalAddress().getHostAddress());
        }
        String data = str(request, "data");
        JsonObject reply = new JsonObject();
        if (data != null) {
            String rc = askNt(data);
            System.err.println("[GW] < " + data + "   > " + rc);
            reply.addProperty("rc", rc);
        }
        return reply.toString();
    }

    private String askNt(String data) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(NT_TIMEOUT);
            byte[] buffer = data.getBytes();
            socket.send(new DatagramPacket(buffer, buffer.length, nt));
            DatagramPacket response = new DatagramPacket(new byte[1024], 1024);
            socket.receive(response);
            return new String(response.getData(), 0, response.getLength() - 1);
        } catch (Exception e) {
            return null;
        }
    }
}
