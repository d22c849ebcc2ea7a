package ru.vallera.viki.gwt.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the ids of entities that are no longer shown; when enough are gathered its listeners
 * are told them all at once.
 */
public enum Mortuary {
	INSTANCE;

	private static final int GRAVES = 20;

	private final List<Integer> graves = new ArrayList<>();
	private final List<GravesFullListener> listeners = new CopyOnWriteArrayList<>();

	public void addGravesFullListener(GravesFullListener listener) {
		listeners.add(listener);
	}

	public void bury(Entity<?, ?, ?> entity) {
		Integer[] full;
		Entity.forget(entity.getId());
		synchronized (graves) {
			graves.add(entity.getId());
			if (graves.size() < GRAVES) {
				return;
			}
			full = graves.toArray(new Integer[0]);
			graves.clear();
		}
		listeners.forEach(l -> l.onGravesIsFull(full));
	}
}
