package ru.vallera.pos.egais;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import ru.vallera.pos.egais.rests.ProducerEntity;
import ru.vallera.pos.expirable.ExpirableDocument;

/**
 * Joins the documents read from the UTM into the till's documents (T) and tells which documents
 * and stored acts (A) have expired or match nothing.
 */
interface EgaisDocumentMapper<T, A> {

	/** The mapped documents by their key. */
	Map<String, T> getDocuments();

	Set<T> getExpiredDocuments();

	Set<DocId> getUnmappedDocuments();

	Set<DocId> getExpiredUnmappedDocuments();

	default Set<DocId> getExcisesRestsDocuments() {
		return Collections.emptySet();
	}

	/** Stored acts whose documents are gone for good. */
	default Set<A> getExpiredUnmappedActs() {
		return Collections.emptySet();
	}

	/** The organisations named in the documents, to be kept as producers. */
	default List<ProducerEntity> getOrgInfoList() {
		return Collections.emptyList();
	}

	/**
	 * Sorts the documents that no mapped document took (their address not in mapped) into
	 * expired and not yet expired.
	 */
	static void filterExpiredUnmapped(Predicate<ExpirableDocument> isExpired, Stream<? extends Document> docs,
			Set<DocId> mapped, Set<DocId> expiredUnmapped, Set<DocId> unmapped) {
		docs.filter(d -> !mapped.contains(d.getUrl()))
				.forEach(d -> (isExpired.test(d) ? expiredUnmapped : unmapped).add(d.getUrl()));
	}
}
