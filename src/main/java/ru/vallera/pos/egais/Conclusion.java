package ru.vallera.pos.egais;

/**
 * The result EGAIS gives a document: a ticket's conclusion or the decision of a waybill act.
 */
public enum Conclusion {
	ACCEPTED("Документ принят", "Документ принят с расхождениями"),
	REJECTED("Документ отклонен", "Документ отклонен");

	private final String notes;
	private final String notesWithDifference;

	Conclusion(String notes, String notesWithDifference) {
		this.notes = notes;
		this.notesWithDifference = notesWithDifference;
	}

	/** The note of an act whose quantities differ from the waybill. */
	public String getNotesWithDifference() {
		return notesWithDifference;
	}

	/** The text shown when the document carries no note of its own. */
	public String getNotes() {
		return notes;
	}
}
