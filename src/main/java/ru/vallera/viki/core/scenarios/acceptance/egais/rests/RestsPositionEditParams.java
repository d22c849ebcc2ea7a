package ru.vallera.viki.core.scenarios.acceptance.egais.rests;

import ru.vallera.pos.egais.rests.EgaisRestsActPosition;

/**
 * An act position to edit, and whether it may be split (only for positions already in the act).
 */
public class RestsPositionEditParams {
	private final EgaisRestsActPosition position;
	private final boolean splitAvailable;

	public RestsPositionEditParams(EgaisRestsActPosition position) {
		this(position, false);
	}

	public RestsPositionEditParams(EgaisRestsActPosition position, boolean splitAvailable) {
		this.position = position;
		this.splitAvailable = splitAvailable;
	}

	public EgaisRestsActPosition getPosition() {
		return position;
	}

	public boolean isSplitAvailable() {
		return splitAvailable;
	}
}
