package com.ge.dig.sws.grid.core;

/**
 * Reports the kind of network the device is on, now and whenever it changes.
 */
public interface ConnectionTypeProvider {

    enum ConnectionType {
        Offline,
        Wifi,
        Cell,
        Undetermined
    }

    /**
     * Called with the new connection type after the network changes.
     */
    interface ConnectionTypeChanged {
        void typeChanged(ConnectionType type);
    }

    /**
     * @return the connection type at the moment of the call.
     */
    ConnectionType getConnectionType();

    /**
     * Sets the single listener told of later changes, replacing any earlier one.
     */
    void listenToConnectionType(ConnectionTypeChanged connectionTypeChanged);
}
