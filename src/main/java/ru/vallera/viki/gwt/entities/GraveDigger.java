package ru.vallera.viki.gwt.entities;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.Task;

/**
 * Keeps the entity one place shows: a new one replaces (and buries) the previous.
 */
public class GraveDigger {

	private Entity<?, ?, ?> current;

	public synchronized <I extends Info, T extends Task<I>, E extends Entity<T, ?, I>> void entityBorned(E entity, Consumer<T> show) {
		if (current != null && current != entity) {
			Mortuary.INSTANCE.bury(current);
		}
		current = entity;
		show.accept(entity.getTask());
	}

	public synchronized Entity<?, ?, ?> getCurrent() {
		return current;
	}
}
