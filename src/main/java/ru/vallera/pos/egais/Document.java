package ru.vallera.pos.egais;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.vallera.pos.expirable.ExpirableDocument;

/**
 * A document received from the UTM, known by its address there.
 */
public interface Document extends ExpirableDocument {

	DocId getUrl();

	/** The addresses of the documents that came with this one (forms B, tickets). */
	default Set<DocId> getLinkedUrls() {
		return Collections.emptySet();
	}

	/** Its own address (when it has one) and the linked ones. */
	default Set<DocId> getAllUrls() {
		Set<DocId> result = new LinkedHashSet<>();
		if (getUrl() != null) {
			result.add(getUrl());
		}
		result.addAll(getLinkedUrls());
		return result;
	}

	/** Matched to the document it belongs to (a waybill to its registration form B). */
	default boolean isMapped() {
		return true;
	}

	/** A received reply is done with once it is read. */
	@Override
	default boolean isInArchive() {
		return true;
	}
}
