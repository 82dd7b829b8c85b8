/*
 * Sends text commands over UDP to one configured address and port and interprets the text replies.
 * Each public send method opens its own datagram socket, sends and receives on it, then closes it.
 * When the connection type is GATEWAY_NODE_JS, the request instead goes to one of two
 * NodeJsGwHandler instances built in the constructor, picked by nodeServerUsed, or is answered
 * with a fixed "OPER". The first constructor leaves the address unset, so a target must be set
 * through the second constructor, setServerURL or setServerUrlGw before any datagram is sent. The
 * public address reported by the peer is cached in a static field shared by every instance.
 */
package com.tallelix.aeroflow.comms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import com.tallelix.aeroflow.utils.Constants;

public class UDPConnection {

    /**
     * Only GATEWAY_NODE_JS changes behaviour, since every check compares against it; LAN and
     * REMOTE are handled identically by the send methods.
     */
    public enum ConnType {LAN, REMOTE, GATEWAY_NODE_JS}

    /**
     * Destination of every datagram; null after the first constructor until a setter assigns it.
     */
    private InetAddress mAddress;
    private int mPort;
    /**
     * Defaults to LAN, so the UDP path is used unless a setter or the second constructor changes
     * it.
     */
    private ConnType connectionType = ConnType.LAN;

    /**
     * Static, so one peer answer is shared by all instances once getRemotePublicAddress resolves
     * it.
     */
    private static String remotePublicAddress;

    private static final String LOG_TAG = "UDPConnection";

    /**
     * Receive buffer length; per DatagramPacket semantics, bytes of a longer datagram beyond this
     * are discarded.
     */
    protected static final int RESP_MAX_SIZE = 1024;

    private NodeJsGwHandler server2Handler=null;
    private NodeJsGwHandler serverAlternateHandler =null;
    /**
     * A value of 1 selects serverAlternateHandler; any other value, including negatives such as
     * -1, selects server2Handler.
     */
    private int nodeServerUsed = 0;


    /**
     * Builds only the gateway handlers; address and port stay null and 0, so a UDP target must be
     * set before sending.
     */
    public UDPConnection(String clientId, int serverNumber) {

        nodeServerUsed=serverNumber;

        // Numbers above 1 collapse to 0, e.g. 2 becomes 0 and picks the second handler; values of
        // 1 or below are kept.
        if (serverNumber > 1) {

             nodeServerUsed = 0;
        }
        // A resolution failure is printed and leaves that handler field null; construction still
        // succeeds.
        try {

            serverAlternateHandler = new NodeJsGwHandler(clientId, "203.0.113.1", 4001);
        } catch (UnknownHostException e) {

            e.printStackTrace();
        }

        try {

            server2Handler = new NodeJsGwHandler(clientId, "203.0.113.2", 4001);
        } catch (UnknownHostException e) {

            e.printStackTrace();
        }
    }


    /**
     * Unlike the handler creation below, a failure to resolve the given address propagates to the
     * caller as UnknownHostException.
     */
    public UDPConnection(String clientId, int serverNumber, int port, String address, ConnType conn_type) throws UnknownHostException {

        nodeServerUsed=serverNumber;

        if (serverNumber > 1) {

             nodeServerUsed = 0;
        }

        setAddress(InetAddress.getByName(address));
        setPort(port);
        setConnType(conn_type);

        try {

            serverAlternateHandler = new NodeJsGwHandler(clientId, "203.0.113.1", 4001);
        } catch (UnknownHostException e) {

            e.printStackTrace();
        }

        try {

            server2Handler = new NodeJsGwHandler(clientId, "203.0.113.2", 4001);
        } catch (UnknownHostException e) {

            e.printStackTrace();
        }

    }

    /**
     * Points the UDP target at the host matching the chosen handler and switches to gateway mode.
     * For example, 3 becomes 0 and selects the second host, and 1 selects the first.
     */
    public void setServerUrlGw(int serverNumber) {


        if (serverNumber > 1) {

            nodeServerUsed = 0;
        } else
            nodeServerUsed = serverNumber;


        if (nodeServerUsed == 1) {
            // If resolution fails, the previous address is kept while the port and type are still
            // updated below.
            try {

                setAddress(InetAddress.getByName(Globals.local("203.0.113.1")));
            } catch (UnknownHostException e) {

                e.printStackTrace();
            }

            setPort(4001);
        } else {

            try {
                setAddress(InetAddress.getByName(Globals.local("203.0.113.2")));
            } catch (UnknownHostException e) {

                e.printStackTrace();
            }

            setPort(4001);

        }

        // From here, the request methods delegate to the handlers or return "OPER", but
        // sendDatagram(String) still sends to mAddress and mPort.
        setConnType(ConnType.GATEWAY_NODE_JS);

    }


    public void setServerURL(String address, int port, ConnType conn_type) throws UnknownHostException {

        setAddress(InetAddress.getByName(address));
        setPort(port);
        setConnType(conn_type);
    }

    private void setAddress(InetAddress ipAddress) {

        mAddress = ipAddress;
    }

    private void setPort(int numPort) {

        mPort = numPort;
    }

    public void setConnType(ConnType type) {

        connectionType = type;
    }

    public ConnType getConnectionType() {

        return connectionType;
    }


    /**
     * Throws NullPointerException while mAddress is unset, as after the first constructor.
     */
    public String getAddressAsString() {

        return mAddress.getHostAddress();
    }


    public int getPort() {

        return mPort;
    }





    /**
     * Fire-and-forget send on a short-lived socket. A SocketException, from creating the socket or
     * from sending, is printed and swallowed, while other IOExceptions reach the caller; the
     * finally block closes the socket in every case.
     */
    public void sendDatagram(String data) throws IOException {

        DatagramPacket packet;
        DatagramSocket socket = null;

        try {

            socket = new DatagramSocket();
            // getBytes() with no argument encodes with the platform default charset.
            byte[] buffer = data.getBytes();
            packet = new DatagramPacket(buffer, buffer.length, mAddress, mPort);
            socket.send(packet);

        } catch (SocketException e) {

            e.printStackTrace();
        } finally {

            if (socket != null) {

                try {

                    socket.close();
                } catch (Exception e) {

                }
            }
        }


    }

    /**
     * Sends on the caller's socket so the reply, addressed to that socket's local port, can be
     * read from the same socket by receiveMsg.
     */
    private void sendDatagram(DatagramSocket socket, String data) throws IOException {

        DatagramPacket packet;
        byte[] buffer = data.getBytes();
        packet = new DatagramPacket(buffer, buffer.length, mAddress, mPort);
        socket.send(packet);
    }


    /**
     * Blocks up to the socket's current timeout and throws SocketTimeoutException when nothing
     * arrives.
     */
    private static String receiveMsg(DatagramSocket socket) throws IOException {
        byte[] respBuffer = new byte[RESP_MAX_SIZE];
        DatagramPacket response = new DatagramPacket(respBuffer, RESP_MAX_SIZE);
        socket.receive(response);
        // Drops the last byte of the datagram; a 5-byte packet yields a 4-character string.
        return new String(response.getData(), 0, response.getLength() - 1);
    }


    /**
     * Each pass does one receive. A successful receive does not end the loop, so later passes
     * overwrite result. The first timeout raises the wait to 5000 ms, and a timeout on the final
     * pass returns null. Non-timeout IOExceptions propagate.
     */
    private static String receiveMsgAsString(DatagramSocket socket, int retries, int timeout) throws IOException {
        try {

            socket.setSoTimeout(timeout);
        } catch (SocketException e) {

            e.printStackTrace();
            return null;
        }

        byte[] recvDataBuffer = new byte[RESP_MAX_SIZE];
        DatagramPacket packet = new DatagramPacket(recvDataBuffer, RESP_MAX_SIZE);
        String result = "";

        for (int retry = 1; retry <= retries; retry++) {

            try {

                socket.receive(packet);
                result = new String(packet.getData(), 0, packet.getLength() - 1);

            } catch (SocketTimeoutException e1) {

                if (retry == 1) {

                    try {

                        socket.setSoTimeout(5000);
                    } catch (SocketException e) {

                        e.printStackTrace();
                        return null;
                    }
                }

                if (retry == retries) {

                    return null;
                }
            }
        }

        return result;
    }


    /**
     * Defaults of 5 attempts and 5000 ms for the first wait.
     */
    public String sendDataAndRcvResp(String data) {

        return sendDataAndRcvResp(data, 5, 5000);
    }


    //
    // returns the raw response, or null if none arrived
    //
    public String sendDataAndRcvResp(String data, int retries, int timeout) {

        String result = null;
        DatagramSocket socket;

        try {

            // Create a UDP socket
            socket = new DatagramSocket();

        } catch (SocketException e) {

            e.printStackTrace();
            return result;
        }

        // only on Node JS gateway
        if (connectionType == ConnType.GATEWAY_NODE_JS) {

            try {

                socket.close();
            } catch (Exception e) {

            }

            return gwNodeJsRequest(data);
        }

        try {

            // A 1 ms timeout makes the drain loop below end almost at once when nothing is queued.
            socket.setSoTimeout(1); // fast poolings

        } catch (SocketException e) {

            e.printStackTrace();
        }

        byte[] recvDataBuffer = new byte[RESP_MAX_SIZE];
        DatagramPacket packet = new DatagramPacket(recvDataBuffer, RESP_MAX_SIZE);
        String temp = "";

        try {

            // Reads until the first exception, discarding stale datagrams; temp keeps the last one
            // drained. This loop is the only way into the send phase.
            while (true) { // clear pending data

                socket.receive(packet);
                temp = new String(packet.getData(), 0, packet.getLength() - 1);
            }

        } catch (Exception e1) {

            try {

                socket.setSoTimeout(timeout);
            } catch (SocketException e2) {

                e2.printStackTrace();
            }

            // With zero or negative retries nothing is sent, and the result is whatever the drain
            // left in temp, normally "".
            if (retries < 1) {

                result = temp;
            }

            // The first reply ends the loop. After a first failure, later attempts wait 5000 ms
            // regardless of timeout: retries=3 and timeout=1000 wait at most 1000, 5000 and 5000
            // ms. If every attempt fails, result stays null.
            for (int retry = 1; retry <= retries; retry++) {

                try {

                    sendDatagram(socket, data);
                    result = receiveMsg(socket);
                    break;

                } catch (Exception e4) {

                    if (e4 instanceof SocketTimeoutException) {}

                    if (retry == 1) {

                        try {

                            socket.setSoTimeout(5000);
                        } catch (SocketException e3) {

                            e3.printStackTrace();
                            break;
                        }
                    }

                    if (retry == retries) {

                        break;
                    }
                }
            }

            // Closing happens here because the drain loop always exits through this catch block.
            try {

                socket.close();
            } catch (Exception e) {

            }
        }

        return result;
    }


    //
    // returns OPOK, OPER or the last response; OPER on the Node JS gateway
    //
    public String sendDataAndWaitResp(String dataParam, int retries, int timeout) {

        // State 0 sends dataParam, and any reply settles it: "OPOK"-prefixed replies are returned
        // as they are, anything else becomes "OPER". After an exception, the payload becomes
        // "OPRR/". Once a reply echoes dataParam, state 2 sends "OPRS/" and expects "OPRSOPOK".
        String result = null;
        DatagramSocket socket;
        String data = dataParam;

        try {

            // Create a UDP socket
            socket = new DatagramSocket();

        } catch (SocketException e) {

            e.printStackTrace();
            return result;
        }

        // only on Node JS gateway
        if (connectionType == ConnType.GATEWAY_NODE_JS) {

            try {

                socket.close();
            } catch (Exception e) {

            }

            return "OPER";
        }

        try {

            socket.setSoTimeout(timeout);

        } catch (SocketException e) {

            e.printStackTrace();
        }

        String temp = "";
        // Counts attempts from 1; checked against retries at the loop head, and reset to 0 when
        // entering state 2.
        int retry = 1;
        int state = 0;

        mainloop:

        while (true) {

            // Reached only when a reply was received in state 1 or 2 without ending the loop;
            // exhausting attempts through exceptions breaks at the retry==retries check instead,
            // leaving result null.
            if (retry > retries) {

                result = temp;
                break;
            }

            try {

                sendDatagram(socket, data);
                temp = receiveMsg(socket);

                switch (state) {

                    case 0:

                        if (temp.startsWith("OPOK")) {

                            result = temp;
                        } else {

                            result = "OPER";
                        }

                        break mainloop;

                    case 1:

                        // The echo check runs before the OPOK/OPER check, so a reply containing
                        // dataParam always moves to state 2, even if it also contains "OPOK".
                        if (temp.contains(dataParam)) {

                            data = "OPRS/";
                            state = 2;
                            // Set to 0 so the increment below makes it 1, giving the "OPRS/" step
                            // a full retry budget.
                            retry = 0;

                        } else if (temp.contains("OPOK") || temp.contains("OPER")) {

                            if (temp.contains("OPOK")) {

                                result = "OPOK";
                            } else {

                                result = "OPER";
                            }

                            break mainloop;

                        } else {

                            state = 0;
                            data = dataParam;
                        }

                        break;

                    case 2:

                        // Any reply without "OPRSOPOK", including one containing only "OPOK",
                        // gives "OPER".
                        if (temp.contains("OPRSOPOK")) {

                            result = "OPOK";
                            break mainloop;

                        } else {

                            result = "OPER";
                            break mainloop;
                        }

                    default:

                        result = "OPER";
                        break mainloop;
                }

            } catch (Exception e4) {

                if (e4 instanceof SocketTimeoutException) {}

                // Only a failure on the first attempt of the plain request enters state 1. Later
                // failures keep the current state but still switch the payload to "OPRR/" and
                // shorten the wait to 500 ms.
                if (retry == 1 && state == 0) {

                    state = 1;
                }

                try {

                    socket.setSoTimeout(Constants.TIMEOUT_DATAandWAIT);
                } catch (SocketException e3) {

                    e3.printStackTrace();
                    break;

                }

                // On the last attempt, an exception ends the loop with result still null.
                if (retry == retries) {

                    break;
                }

                data = "OPRR/";
            }

            retry++;
        }

        try {

            socket.close();
        } catch (Exception e) {

        }

        return result;
    }




        //
        // returns the response from the expected token on, or the last response;
        // OPER on the Node JS gateway
        //
        public  String sendDataAndWaitExpected(String dataParam, int retries, int timeout, String expected) {

            String result = null;
            DatagramSocket socket;
            String data = dataParam;

            try {

                // Create a UDP socket
                socket = new DatagramSocket();

            } catch (SocketException e) {

                e.printStackTrace();
                return result;
            }

            // only on Node JS gateway
            if (connectionType == ConnType.GATEWAY_NODE_JS) {

                try {

                    socket.close();
                } catch (Exception e) {

                }

                return "OPER";
            }

            try {

                socket.setSoTimeout(timeout);

            } catch (SocketException e) {

                e.printStackTrace();
            }

            String temp = "";
            int retry = 1;
            int state = 0;

            mainloop:

            while (true) {

                if (retry > retries) {

                    result = temp;
                    break;
                }

                try {

                    sendDatagram(socket, data);
                    temp = receiveMsg(socket);

                    switch (state) {

                        // A reply not starting with expected leaves state and payload unchanged,
                        // so the same data is sent again on the next attempt.
                        case 0:

                            if (temp.startsWith(expected)) {

                                result = temp;
                                break mainloop;
                            }

                            break;

                        case 1:

                            if (temp.contains(dataParam)) {

                                data = "OPRS/";
                                state = 2;
                                retry = 0;

                            } else if (temp.contains(expected)) {

                                    // Returns the text from the first occurrence of expected; for
                                    // reply "xxOPOK1" and expected "OPOK", the result is "OPOK1".
                                    result = temp.substring(temp.indexOf(expected));
                                    break mainloop;

                            } else {

                                state = 0;
                                data = dataParam;
                            }

                            break;

                        case 2:

                            // Without a match, "OPRS/" is resent until attempts run out, and the
                            // last reply is then returned through the retry > retries check.
                            if (temp.contains(expected)) {

                                result = temp.substring(temp.indexOf(expected));
                                break mainloop;

                            }

                            break;


                        default:

                            result = "OPER";
                            break mainloop;
                    }

                } catch (Exception e4) {

                    if (e4 instanceof SocketTimeoutException) {}
                    if (retry == 1 && state == 0) {

                        state = 1;
                    }

                    try {

                        socket.setSoTimeout(Constants.TIMEOUT_DATAandWAIT);
                    } catch (SocketException e3) {

                        e3.printStackTrace();
                        break;

                    }

                    // As in sendDataAndWaitResp, running out of attempts through exceptions leaves
                    // result null.
                    if (retry == retries) {

                        break;
                    }

                    data = "OPRR/";
                }

                retry++;
            }

            try {

                socket.close();
            } catch (Exception e) {

            }

            return result;
        }





    //
    // returns OK, ER or the last response; the gateway's result on the Node JS gateway
    //
    public String sendRFAndWaitResp(String dataParam, int retries, int timeout) {

        String result = null;
        DatagramSocket socket;
        String data = dataParam;

        try {

            // Create a UDP socket
            socket = new DatagramSocket();

        } catch (SocketException e) {

            e.printStackTrace();
            return result;
        }

        // only on Node JS gateway
        if (connectionType == ConnType.GATEWAY_NODE_JS) {

            try {

                socket.close();
            } catch (Exception e) {

            }

            return gwNodeJsRequest(data);
        }

        try {

            socket.setSoTimeout(timeout);

        } catch (SocketException e) {

            e.printStackTrace();

        }

        String temp = "";
        int retry = 1;
        int state = 0;

        mainloop:

        while (true) {

            if (retry > retries) {

                result = temp;
                break;
            }

            try {

                sendDatagram(socket, data);
                temp = receiveMsg(socket);

                switch (state) {

                    case 0:

                        // Only the prefix is checked, so "OKxyz" is returned whole while any other
                        // reply becomes "ER".
                        if (temp.startsWith("OK")) {

                            result = temp;
                        } else {

                            result = "ER";
                        }

                        break mainloop;

                    case 1:

                        if (temp.contains(dataParam)) {

                            data = "OPRS/";
                            state = 2;
                            retry = 0;

                        } else if (temp.contains("OK") || temp.contains("ER")) {

                            // "OK" is checked first, so a reply containing both tokens gives "OK";
                            // "OPOK" also matches, because it contains "OK".
                            if (temp.contains("OK")) {

                                result = "OK";

                            } else {

                                result = "ER";
                            }

                            break mainloop;

                        } else {

                            state = 0;
                            data = dataParam;
                        }

                        break;

                    case 2:

                        // A substring test, so "OPRSOPOK" and any other text containing "OK" count
                        // as success.
                        if (temp.contains("OK")) {

                            result = "OK";
                            break mainloop;

                        } else {

                            result = "ER";
                            break mainloop;
                        }

                    default:

                        result = "ER";
                        break mainloop;
                }

            } catch (Exception e4) {

                if (e4 instanceof SocketTimeoutException) { }

                // Unlike the other two methods, state is not checked here, so a failure on the
                // first "OPRS/" attempt, where retry has just been reset to 1, drops back to state
                // 1.
                if (retry == 1) {

                    state = 1;
                }

                try {

                    socket.setSoTimeout(Constants.TIMEOUT_RFandWAIT);
                } catch (SocketException e3) {

                    e3.printStackTrace();
                    break;

                }

                if (retry == retries) {

                    break;
                }

                data = "OPRR/";
            }

            retry++;

        }

        try {

            socket.close();
        } catch (Exception e) {

        }

        return result;
    }






    /**
     * Returns the return code from the handler chosen by nodeServerUsed, or null when the handler
     * gives no response.
     */
    private String gwNodeJsRequest(String data) {

        String result = null;

        if (nodeServerUsed == 1) {

            NodeJsGwResponse response = serverAlternateHandler.request(data);
            if (response != null) {

                result = response.getRc();
            }

        } else {

            NodeJsGwResponse response = server2Handler.request(data);
            if (response != null) {

                result = response.getRc();
            }
        }

        return result;
    }



    /**
     * Asks the peer with "OPIP/" only while no address is cached. A null reply or a resolution
     * error leaves the cache null, so the next call asks again.
     */
    public String getRemotePublicAddress() {

        if (remotePublicAddress == null) {

            // Uses the default 5 attempts; in gateway mode this goes to gwNodeJsRequest instead of
            // UDP.
            String resp = sendDataAndRcvResp("OPIP/");

            try {

                // getByName(null) would give the loopback address
                remotePublicAddress = resp == null ? null : InetAddress.getByName(resp).getHostAddress();
            } catch (Exception e) {

            }
        }

        return remotePublicAddress;
    }

}
