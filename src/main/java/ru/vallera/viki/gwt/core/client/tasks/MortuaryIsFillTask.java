package ru.vallera.viki.gwt.core.client.tasks;

import ru.vallera.viki.gwt.core.client.dto.Info;

/**
 * The ids of the entities that are gone; the browser drops their properties.
 */
public class MortuaryIsFillTask extends Task<Info> {

	private Integer[] corpses;

	public MortuaryIsFillTask() {
	}

	public MortuaryIsFillTask(Integer[] corpses) {
		this.corpses = corpses;
	}

	public Integer[] getCorpses() {
		return corpses;
	}
}
