package ru.cynelin.server;

/**
 * How the register is linked with the ERP: LOCAL - the ERP connects to the register's own
 * WebSocket server; REMOTE - the register connects to the ERP's address.
 */
public enum ConnectionType {
	LOCAL, REMOTE
}
