package ru.cynelin.start.services.db;

/**
 * A handler connected to the cash database, either to an existing one or to one just created.
 */
class ConnectionResult {
	private final DBHandler handler;

	private ConnectionResult(DBHandler handler) {
		this.handler = handler;
	}

	static ConnectionResult alreadyExist(DBHandler handler) {
		return new ConnectionResult(handler);
	}

	static ConnectionResult justCreated(DBHandler handler) {
		return new ConnectionResult(handler);
	}

	DBHandler getHandler() {
		return handler;
	}
}
