package com.quanotra.btproxy.protocol;

import java.util.UUID;

/**
 * Definitions shared by the proxy server and the remote devices that connect to it.
 */
public class ProtocolDefinitions {

    /**
     * Service UUID of the proxy server's RFCOMM socket, which remote devices connect to: the
     * Bluetooth Serial Port Profile UUID.
     */
    public static final UUID BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
