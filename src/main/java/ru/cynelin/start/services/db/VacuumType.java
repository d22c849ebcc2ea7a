package ru.cynelin.start.services.db;

/**
 * Options of VACUUM; the names are put into the statement as they are.
 */
public enum VacuumType {
	FULL, FREEZE, VERBOSE, ANALYZE
}
