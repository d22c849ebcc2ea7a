package ru.vallera.pos.catalog.limits;

/**
 * Kind of an alcohol time limit: an exclusion day of the base limit or an own restriction.
 */
public enum RestrictionType {
	EXCLUSION, RESTRICTION
}
