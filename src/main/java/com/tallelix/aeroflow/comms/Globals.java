/*
 * Central constants for the network clients: server hosts and ports, retry counts, socket timeouts
 * and pauses between retries, with timing values in milliseconds as the handlers use them. local
 * lets one system property redirect hosts to loopback before they are resolved.
 */
package com.tallelix.aeroflow.comms;

public final class Globals {

    protected static final String HOST_GW_NODE_JS = "203.0.113.3";
    protected static final int PORT_GW_NODE_JS = 4001;

    public static final String PUB_HOST_GW_NODE_JS = "203.0.113.3";
    public static final int RETRIES_REQUEST_GW_NODE_JS = 285;
    public static final int RETRIES_REQUEST_Alexa = 3;
    public static final int RETRIES_REQUEST_NMS = 3;

    public static final int TIMEOUT_REQUEST_GW_NODE_JS = 1000;
    /**
     * The Alexa handler passes this to setSoTimeout, so it bounds each wait for a reply line.
     */
    public static final int TIMEOUT_REQUEST_Alexa = 1000;
    /**
     * The NMS handler passes this to connect, so it bounds each connection attempt rather than
     * reads.
     */
    public static final int TIMEOUT_REQUEST_NMS = 1000;

    public static final int SLEEP_BETWEEN_RETRIES_GW_NODE_JS_1 = 80;
    public static final int SLEEP_BETWEEN_RETRIES_GW_NODE_JS_2 = 20;
    /**
     * The Alexa handler sleeps this long after every attempt that yielded no response.
     */
    public static final int SLEEP_BETWEEN_RETRIES_Alexa = 1000;
    public static final int SLEEP_BETWEEN_RETRIES_NMS = 1000;
    public static final int SLEEP_BETWEEN_RETRIES_GW_NODE_JS_TIMESET = 150;

    protected static final String HOST_GW_NODE_JS_ALTERNATE = "203.0.113.4";

    protected static final int PORT_GW_NODE_JS_ALTERNATE = 4001;
    public static final String PUB_HOST_GW_NODE_JS_ALTERNATE = "203.0.113.4";

    private static final String IP1 = "203.0.113.3";
    private static final String IP2 = "203.0.113.4";

    public static final String HOST_Alexa = "203.0.113.1";
    protected static final int PORT_Alexa = 4015;


    public static final String HOST_Alexa2 = "203.0.113.2";

    public static final String HOST_NMS = "203.0.113.5";
    protected static final int PORT_NMS = 4001;


    public static final int RETRIES_INITIAL_SYNC_LAN = 2;
    public static final int TIMEOUT_INITIAL_SYNC_LAN = 500;

    public static final int RETRIES_INITIAL_SYNC_REMOTE = 2;
    public static final int TIMEOUT_INITIAL_SYNC_REMOTE = 500;


    public static final int RETRIES_SET_TIME_REMOTE = 3;
    public static final int TIMEOUT_SET_TIME_REMOTE = 2000;

    // "203.0.113.N" becomes "127.0.0.N" when the system property aeroflow.loopback is "true"
    public static String local(String address) {
        // System.getProperty gives null when the property is unset, and the constant-first equals
        // treats that as false, so only the exact string "true" turns the rewrite on.
        if ("true".equals(System.getProperty("aeroflow.loopback")) && address.startsWith("203.0.113.")) {
            // substring(10) skips the ten characters of the matched prefix, so the last part of
            // the address is kept as it was.
            return "127.0.0." + address.substring(10);
        }
        return address;
    }


}
