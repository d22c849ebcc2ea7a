package ru.vallera.pos.egais;

/**
 * The result EGAIS gives a document: a ticket's conclusion or the decision of a waybill act.
 */
public enum Conclusion {
	ACCEPTED("Документ принят"),
	REJECTED("Документ отклонен");

	private final String notes;

	Conclusion(String notes) {
		this.notes = notes;
	}

	/** The text shown when the document carries no note of its own. */
	public String getNotes() {
		return notes;
	}
}
