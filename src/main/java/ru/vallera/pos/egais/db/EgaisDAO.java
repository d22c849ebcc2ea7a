package ru.vallera.pos.egais.db;

import java.util.List;

import ru.vallera.pos.egais.DocId;
import ru.vallera.pos.egais.RawDocWithURL;

/**
 * The documents received from the UTM, kept on the till after the UTM has given them out.
 */
public interface EgaisDAO {

	List<RawDocWithURL> getAllDocs();

	/** A document already kept under the same address is left as it is. */
	void saveIfNotExist(RawDocWithURL doc);

	void deleteByDocId(DocId docId);

	void deleteAllDocs();

	/** Forgets the pending rests requests and the time of the last rests sync. */
	void resetLastRestsRequest();
}
