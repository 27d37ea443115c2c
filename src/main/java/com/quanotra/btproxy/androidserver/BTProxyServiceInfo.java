package com.quanotra.btproxy.androidserver;

import com.quanotra.btproxy.BTProxyServiceBaseInfo;

/**
 * The proxy service's message definitions, with the states it reports to its clients.
 */
public class BTProxyServiceInfo extends BTProxyServiceBaseInfo {

    /**
     * State of the proxy service, sent to the clients as the ordinal in arg1 of message 8.
     */
    public static enum ProxyServiceState {
        UNKNOWN, BLUETOOTH_DISABLED, DEVICE_DISCONNECTED, DEVICE_CONNECTED
    };
}
