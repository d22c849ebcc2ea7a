package ru.vallera.viki.gwt.core.client.dto;

import ru.vallera.viki.gwt.core.client.transfer.Event;

/**
 * A position removed from the purchase, by its id.
 */
public class PositionDeleteTask implements Event {

	private Long id;

	public PositionDeleteTask() {
	}

	public PositionDeleteTask(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
