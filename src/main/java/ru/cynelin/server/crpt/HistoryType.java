package ru.cynelin.server.crpt;

/**
 * Kind of a step recorded in a CRPT report.
 */
public enum HistoryType {
	REQUEST, RESPONSE, ERROR
}
