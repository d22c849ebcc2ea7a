package ru.vallera.pos.check.events;

/**
 * X and Z reports printed.
 */
public interface ServiceDocumentsEventsListener {

	void eventPrintX();

	void eventPrintZ();
}
