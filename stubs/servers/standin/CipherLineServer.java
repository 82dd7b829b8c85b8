/*
 * Shared part of the TCP server stand-ins (AlexaServer, GatewayServer, NmsServer), which stand in
 * for the remote servers the app's comms handlers talk to. It speaks their framing: one line each
 * way, Base64 of AES-CBC (zero IV, the handler's key) over 64 blanks followed by the JSON.
 * JDK and gson only.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class CipherLineServer {
    private static final String PREFIX = " ".repeat(64);

    private final SecretKeySpec key;
    private final InetSocketAddress[] addresses;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    CipherLineServer(String key, InetSocketAddress... addresses) {
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        this.addresses = addresses;
    }

    /** The JSON reply to one request; request is null when the line can't be decrypted or parsed. */
    abstract String answer(JsonObject request, Socket client);

    public synchronized void start() throws IOException {
        try {
            for (InetSocketAddress address : addresses) {
                ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                servers.add(server);
                server.bind(address);
                daemon(() -> accept(server));
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public synchronized void stop() {
        for (ServerSocket server : servers) {
            close(server);
        }
        servers.clear();
        for (Socket client : clients) {
            close(client);
        }
    }

    private void accept(ServerSocket server) {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                if (server.isClosed()) {
                    close(client);  // accepted while stop() ran
                    return;
                }
                daemon(() -> serve(client));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = client.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                byte[] reply = cipher(Cipher.ENCRYPT_MODE).doFinal((PREFIX + answer(read(line), client)).getBytes(StandardCharsets.UTF_8));
                out.write((Base64.getEncoder().encodeToString(reply) + "\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (Exception e) {
            // client gone
        } finally {
            clients.remove(client);
        }
    }

    private JsonObject read(String line) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(line));
            return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8).trim()).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(new byte[16]));
        return cipher;
    }

    /** The member's string value, or null when the request or the member is missing. */
    static String str(JsonObject request, String name) {
        JsonElement e = request == null ? null : request.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static InetSocketAddress at(String host, int port) {
        return new InetSocketAddress(host, port);
    }

    static void runForever(CipherLineServer server) throws Exception {
        server.start();
        System.err.println(server.getClass().getSimpleName() + " listening on " + List.of(server.addresses));
        Thread.sleep(Long.MAX_VALUE);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void close(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception e) {
            // already closed
        }
    }
}
