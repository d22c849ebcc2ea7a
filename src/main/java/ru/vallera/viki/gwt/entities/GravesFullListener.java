package ru.vallera.viki.gwt.entities;

/**
 * Told the ids of the entities that are gone, so their browser properties can be dropped.
 */
public interface GravesFullListener {
	void onGravesIsFull(Integer[] graves);
}
