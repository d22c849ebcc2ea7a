package ru.vallera.viki.gwt.core.client.dto;

import ru.vallera.viki.gwt.core.client.transfer.Event;

/**
 * A position added to (or changed in) the purchase; moveToEnd moves its row to the end.
 */
public class PositionInsertTask implements Event {

	private Position position;
	private boolean moveToEnd;

	public PositionInsertTask() {
	}

	public PositionInsertTask(Position position, boolean moveToEnd) {
		this.position = position;
		this.moveToEnd = moveToEnd;
	}

	public Position getPosition() {
		return position;
	}

	public boolean isMoveToEnd() {
		return moveToEnd;
	}
}
