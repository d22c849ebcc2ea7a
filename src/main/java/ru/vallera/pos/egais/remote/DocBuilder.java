package ru.vallera.pos.egais.remote;

import ru.vallera.pos.egais.documents.Documents;

/**
 * Builds an EGAIS document as the UTM hands it out.
 */
public interface DocBuilder {

	Documents build();

	long getDocId();
}
