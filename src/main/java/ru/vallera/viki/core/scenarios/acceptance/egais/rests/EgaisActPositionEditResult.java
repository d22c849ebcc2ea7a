package ru.vallera.viki.core.scenarios.acceptance.egais.rests;

/**
 * What was done to an act position: edited, deleted, or to be split.
 */
public enum EgaisActPositionEditResult {
	EDIT,
	DELETE,
	SPLIT
}
