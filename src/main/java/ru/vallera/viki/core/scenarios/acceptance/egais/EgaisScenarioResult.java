package ru.vallera.viki.core.scenarios.acceptance.egais;

/**
 * How a document editing scenario ended: the document was completed, must be reloaded, or the
 * user went back without changes.
 */
public enum EgaisScenarioResult {
	COMPLETE,
	REFRESH,
	RETURN
}
