package ru.vallera.pos.egais.rests;

/**
 * The state of the request of excise mark rests (ReplyRestBCode) for an act.
 */
public enum ExcisesRestRequestStatus {
	REQUESTED, COMPLETED, ERROR
}
