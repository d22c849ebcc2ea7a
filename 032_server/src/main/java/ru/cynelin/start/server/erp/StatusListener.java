/*
 * Callback contract for a connector's lifecycle and traffic events, registered through
 * ErpConnector.setStatusListener.
 */
package ru.cynelin.start.server.erp;

public interface StatusListener {

    void onOpen();
    void onClose();

    void onConnect();
    void onDisconnect();

    void onOutgoing();
    void onIncoming();
	
}
