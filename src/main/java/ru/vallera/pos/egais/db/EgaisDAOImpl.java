/*
 * Keeps the raw UTM documents in the table vs_egais_docs by address and clears the rests request
 * state in vs_egais_rests, all through one JDBCMapperImpl. The create factory returns the DAO
 * behind a TransactionHandler proxy typed as EgaisDAO.
 */
package ru.vallera.pos.egais.db;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.datasource.jdbc.JDBCMapper;
import ru.vallera.pos.datasource.jdbc.JDBCMapperGetter;
import ru.vallera.pos.datasource.jdbc.JDBCMapperImpl;
import ru.vallera.pos.datasource.jdbc.TransactionHandler;
import ru.vallera.pos.egais.DocId;
import ru.vallera.pos.egais.RawDocWithURL;
import ru.cynelin.start.services.db.DBService;

/**
 * EgaisDAO on the table vs_egais_docs; create() gives it wrapped in transactions.
 */
public class EgaisDAOImpl implements EgaisDAO, JDBCMapperGetter {

	private final JDBCMapperImpl mapper;

	public EgaisDAOImpl(DBService dbService) {
		mapper = new JDBCMapperImpl(dbService);
	}

	public static EgaisDAO create(DBService dbService) {
		return TransactionHandler.buildTransactionHandler(new EgaisDAOImpl(dbService), EgaisDAO.class);
	}

	@Override
	public JDBCMapper getJDBCMapper() {
		return mapper;
	}

	@Override
	public List<RawDocWithURL> getAllDocs() {
		// Rows come back as lists in column order (url, doc), oldest id first. The md5 is
		// recomputed in the constructor, and the reply id is not stored, so it is null here.
		return mapper.selectList("SELECT url, doc FROM vs_egais_docs ORDER BY id").stream()
				.map(row -> (List<?>) row)
				.map(row -> new RawDocWithURL((String) row.get(0), (String) row.get(1)))
				.collect(Collectors.toList());
	}

	@Override
	public void saveIfNotExist(RawDocWithURL doc) {
		// ON CONFLICT (url) DO NOTHING is PostgreSQL syntax and needs a unique constraint on url.
		// A second save of the same address keeps the first text.
		mapper.executeUpdate("INSERT INTO vs_egais_docs(url, doc, md5) VALUES (?, ?, ?) ON CONFLICT (url) DO NOTHING",
				doc.getUrl(), doc.getDoc(), doc.getMd5Hash());
	}

	@Override
	public void deleteByDocId(DocId docId) {
		mapper.executeUpdate("DELETE FROM vs_egais_docs WHERE url = ?", docId.getUrl());
	}

	@Override
	public void deleteAllDocs() {
		mapper.executeUpdate("DELETE FROM vs_egais_docs");
	}

	@Override
	public void resetLastRestsRequest() {
		// Clears the reply id and sync time on every row of the rests table.
		mapper.executeUpdate("UPDATE vs_egais_rests SET replyid = NULL, sync_time = NULL");
	}
}
