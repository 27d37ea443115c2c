package com.quanotra.btproxy;

/**
 * Shared message codes, bundle keys and datagram types used between the proxy service and its
 * clients.
 */
public class BTProxyServiceBaseInfo {

    /**
     * Prefix for the bundle keys below, so each key carries this class's full name.
     */
    private static final String PACKAGE = "com.quanotra.btproxy.BTProxyServiceBaseInfo";

    public static final String ACTION_LOCATION_DATAGRAM_TYPE =
            "com.quanotra.SmartGPS.ActionLocation";

    public static final String PUSH_LOCATION_DATAGRAM_TYPE =
            "com.quanotra.SmartGPS.PushLocation";

    public static final String PUSH_SHARED_ROUTE_DATAGRAM_TYPE =
            "com.quanotra.SmartGPS.MapsafeObjects";

    /** message to register client */
    public static final int MSG_CMD_REGISTER = 1;

    /** message to unregister client */
    public static final int MSG_CMD_UNREGISTER = 2;

    /** datagram to be sent over bluetooth */
    public static final int MSG_CMD_DATAGRAM_PUSH = 3;

    /** reply carrying an incoming datagram */
    public static final int MSG_REPLY_INCOMING_DATAGRAM = 4;

    /** reply to the outgoing datagram sent over bluetooth */
    public static final int MSG_REPLY_DATAGRAM_PUSH_RESPONSE = 5;

    /** datagram type to be sent over bluetooth */
    public static final String MSG_DATAGRAM_TYPE_KEY =
            PACKAGE + ".MSG_DATAGRAM_TYPE";

    /**
     * Holds exactly the three datagram type strings defined above, one entry for each.
     */
    public static final String[] LIST_OF_SUPPORTED_DATAGRAM_TYPES = {
        PUSH_LOCATION_DATAGRAM_TYPE, PUSH_SHARED_ROUTE_DATAGRAM_TYPE,
        ACTION_LOCATION_DATAGRAM_TYPE
    };

    /** datagram payload to be sent over bluetooth */
    public static final String MSG_DATAGRAM_PAYLOAD_KEY =
            PACKAGE + ".MSG_DATAGRAM_PAYLOAD";

    public static enum DatagramEvent {
        SUCCESS, INVALID_REQUEST, NOT_STARTED, NOT_CONNECTED,
        NO_BLUETOOTH_AVAILABLE, REJECTED
    };

    /** message to configure logging levels */
    public static final int MSG_CMD_CONFIG_LOGGING = 100;

    /** logging levels to be dumped/configured */
    public static final String TAGS_TO_LOG =
            PACKAGE + ".TagsToLog";
}
