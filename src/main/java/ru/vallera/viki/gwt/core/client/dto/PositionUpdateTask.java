/*
 * Event that replaces the shown positions, holding them in one list.
 */
package ru.vallera.viki.gwt.core.client.dto;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.viki.gwt.core.client.transfer.Event;

/**
 * All positions of the purchase, replacing the shown ones.
 */
public class PositionUpdateTask implements Event {

	/**
	 * Empty by default, so the no-argument form returns a list rather than null. The other
	 * constructor keeps whatever list it is given.
	 */
	private List<Position> positions = new ArrayList<>();

	public PositionUpdateTask() {
	}

	public PositionUpdateTask(List<Position> positions) {
		this.positions = positions;
	}

	public List<Position> getPositions() {
		return positions;
	}
}
