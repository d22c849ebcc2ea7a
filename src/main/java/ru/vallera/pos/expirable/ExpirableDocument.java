package ru.vallera.pos.expirable;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

/**
 * A document of an outside system (EGAIS, EDO) that is kept only for the cut-off period after its date.
 */
public interface ExpirableDocument {

	LocalDate getDocumentDate();

	/** Processed to the end (accepted, confirmed, ...). */
	boolean isInArchive();

	/** Documents that belong to this one (tickets, replies). */
	default Set<? extends ExpirableDocument> getNestedDocuments() {
		return Collections.emptySet();
	}

	/** When the document was made: the start of its date. */
	default LocalDateTime getProcessDate() {
		LocalDate date = getDocumentDate();
		return date == null ? null : date.atStartOfDay();
	}
}
