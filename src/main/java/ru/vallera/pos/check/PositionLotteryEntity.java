package ru.vallera.pos.check;

/**
 * A lottery ticket sold in the check, with the slip the lottery gave for it.
 */
public class PositionLotteryEntity extends PositionEntity {
	private static final long serialVersionUID = 1L;

	private String slip;
	private boolean cancelled;

	public String getSlip() {
		return slip;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
