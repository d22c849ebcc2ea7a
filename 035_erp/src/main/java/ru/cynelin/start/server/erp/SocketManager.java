/*
 * Defines the contract shared by the ERP socket client and server: sending text, reporting whether
 * a peer is connected, and pushing that state to a status listener.
 */
package ru.cynelin.start.server.erp;

import java.util.Optional;
import java.util.UUID;

public interface SocketManager {

    void sendMessage(String message);

    default void processException(Exception e) {
        // do nothing
    }

    default UUID getErpUUID() {
        return null;
    }

    void setStatusListener(StatusListener statusListener);

    StatusListener getStatusListener();

    boolean isConnected();

    /**
     * Picks one listener callback: not connected gives onDisconnect, connected with a known ERP
     * UUID gives onConnect, and connected without one gives onOpen. Nothing happens when no
     * listener is set.
     */
    default void updateStatus() {
        Optional.ofNullable(getStatusListener())
            .ifPresent(listener -> {
                if (isConnected()) {
                    if (getErpUUID() != null) {
                        listener.onConnect();
                    } else {
                        listener.onOpen();
                    }
                } else {
                    listener.onDisconnect();
                }
            });
    }

}
