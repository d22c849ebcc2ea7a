/*
 * Implements EdoDAO over JDBC. Raw packages live in edo_raw_documents and are read and written
 * with JdbcTemplate and plain SQL. DocumentEntity and its positions go through a JDBCMapper built
 * from the entity classes. The constructor wires the template, the transaction template and the
 * mapper, and registers type wrappers so document references and LocalDateTime values can be bound
 * and read. Every write and the document lookup run inside t.inTransaction. The SQL uses
 * PostgreSQL forms: DISTINCT ON and DELETE ... USING.
 */
package ru.cynelin.edo.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import ru.vallera.pos.datasource.jdbc.JDBCMapper;
import ru.vallera.pos.datasource.jdbc.JDBCMapperGetter;
import ru.vallera.pos.datasource.jdbc.JDBCMapperImpl;
import ru.vallera.pos.datasource.jdbc.JDBCTypes;
import ru.vallera.pos.datasource.jdbc.TypeGetterSetter;
import ru.cynelin.edo.RawEdoDoc;
import ru.cynelin.start.services.db.DBHandler;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.db.SimpleTransactionTemplate;

public class EdoDAOImpl implements JDBCMapperGetter, EdoDAO
{
    private static final Logger log = LoggerFactory.getLogger(EdoDAOImpl.class);

    private static final String SELECT_ALL_DOCUMENTS = "SELECT DISTINCT ON (doc_flow_id, transaction_code) doc_flow_id, doc_id, reglament_code, transaction_code, package_state_system_name, package_flow_system_name, body "
            + "FROM edo_raw_documents";

    /**
     * DISTINCT ON returns at most one row for each (doc_flow_id, transaction_code) pair, limited
     * here to Invoice packages.
     */
    private static final String SELECT_ALL_INVOICES = "SELECT DISTINCT ON (doc_flow_id, transaction_code) doc_flow_id, doc_id, reglament_code, transaction_code, package_state_system_name, package_flow_system_name, body "
            + "FROM edo_raw_documents "
            + "WHERE reglament_code = 'Invoice'";

    private static final String SELECT_INVOICE = "SELECT DISTINCT ON (doc_flow_id, transaction_code) doc_flow_id, doc_id, reglament_code, transaction_code, package_state_system_name, package_flow_system_name, body "
            + "FROM edo_raw_documents "
            + "WHERE doc_flow_id = ? AND doc_id = ?";

    private final JdbcTemplate jdbcTemplate;
    private final RowMapper<RawEdoDoc> rawMapper;
    private final SimpleTransactionTemplate t;
    private final JDBCMapper documentsMapper;

    public EdoDAOImpl(DBService dbService)
    {
        final DBHandler dbHandler = dbService.getHandler();
        jdbcTemplate = dbHandler.getJdbcTemplate();
        t = dbHandler.getTransactionTemplate();

        // Shared by the list and single-row queries, so every SELECT passed to it must return all
        // seven columns it reads.
        rawMapper = (rs, rowNum) ->
        {
            return new RawEdoDoc(rs.getString("doc_flow_id"),
                    rs.getString("doc_id"),
                    rs.getString("reglament_code"),
                    rs.getString("transaction_code"),
                    rs.getBytes("body"))
                .setPackageStateSystemName(rs.getString("package_state_system_name"))
                .setPackageFlowSystemName(rs.getString("package_flow_system_name"));
        };

        // Both entity classes are registered before any insert, update or select on them.
        documentsMapper = new JDBCMapperImpl(dbService);
        documentsMapper.addEntities(DocumentEntity.class, DocumentPositionEntity.class);

        // Used for fields of type DocumentEntity, such as DocumentPositionEntity.document. It
        // binds the referenced document's id as BIGINT, or NULL when there is no document.
        JDBCTypes.addWrapper(DocumentEntity.class, new TypeGetterSetter()
        {
            @Override
            public void set(PreparedStatement ps, int number, Object object) throws SQLException
            {
                if (object == null)
                {
                    ps.setNull(number, Types.BIGINT);
                }
                else
                {
                    ps.setLong(number, ((DocumentEntity) object).getId());
                }
            }

            @Override
            public Object get(ResultSet rs, String column, Class<?> paramType) throws SQLException
            {
                // Hands the current row to readObject for DocumentEntity. getDocumentPositions
                // later replaces the result with the already loaded document.
                return ((JDBCMapperImpl) documentsMapper).readObject(DocumentEntity.class, rs);
            }
        });

        JDBCTypes.addWrapper(LocalDateTime.class, new TypeGetterSetter()
        {
            @Override
            public void set(PreparedStatement ps, int number, Object object) throws SQLException
            {
                if (object == null)
                {
                    ps.setNull(number, Types.DATE);
                }
                else
                {
                    // Treats the value as system-default-zone time. get() reverses this with
                    // toLocalDateTime, also in the default zone, so a value such as noon local
                    // time reads back as noon as long as the zone does not change.
                    ps.setTimestamp(number, Timestamp.from(((LocalDateTime) object).atZone(ZoneId.systemDefault()).toInstant()));
                }
            }

            @Override
            public Object get(ResultSet rs, String column, Class<?> paramType) throws SQLException
            {
                return rs.getTimestamp(column).toLocalDateTime();
            }
        });
    }

    @Override
    public JDBCMapper getJDBCMapper()
    {
        return documentsMapper;
    }

    @Override
    public Map<String, Map<String, RawEdoDoc>> getAllInvoices()
    {
        // Groups rows by flow id, then maps each transaction code to its package. DISTINCT ON
        // rules out a repeated transaction code inside one flow, so toMap never sees a duplicate
        // key. For example, rows (F1,T1), (F1,T2), (F2,T1) give {F1:{T1,T2}, F2:{T1}}. No rows
        // give an empty map.
        return jdbcTemplate.query(SELECT_ALL_INVOICES, rawMapper).stream().collect(Collectors.groupingBy(
                RawEdoDoc::getDocFlowId,
                Collectors.toMap(
                        RawEdoDoc::getTransactionCode,
                        d -> d
                )
        ));
    }

    @Override
    public boolean rawDocumentExists(String docFlowId, String docId, String reglamentCode, String transactionCode)
    {
        // EXISTS always yields exactly one boolean row, so this call does not throw when nothing
        // matches.
        return jdbcTemplate.queryForObject("SELECT EXISTS(SELECT 1 FROM edo_raw_documents WHERE doc_flow_id = ? AND doc_id = ? AND reglament_code = ? AND transaction_code = ?)",
                Boolean.class,
                docFlowId,
                docId,
                reglamentCode,
                transactionCode
        );
    }

    @Override
    public RawEdoDoc getRawEdoDoc(String docFlowId, String docId)
    {
        try
        {
            // Only the zero-row case becomes null. If the pair has several transaction codes,
            // there are several rows, and queryForObject's size exception still propagates.
            return jdbcTemplate.queryForObject(SELECT_INVOICE, rawMapper, docFlowId, docId);
        }
        catch (EmptyResultDataAccessException e)
        {
            return null;
        }
    }

    @Override
    public byte[] getBody(String docFlowId, String docId, String reglamentCode, String transactionCode)
    {
        // A missing row is not caught here; EmptyResultDataAccessException reaches the caller.
        return jdbcTemplate.queryForObject("SELECT body FROM edo_raw_documents WHERE doc_flow_id = ? AND doc_id = ? AND reglament_code = ? AND transaction_code = ?",
                byte[].class,
                docFlowId,
                docId,
                reglamentCode,
                transactionCode
        );
    }

    @Override
    public byte[] getBody(String docFlowId, String docId)
    {
        return jdbcTemplate.queryForObject("SELECT body FROM edo_raw_documents WHERE doc_flow_id = ? AND doc_id = ?",
                byte[].class,
                docFlowId,
                docId
        );
    }

    @Override
    public void saveRawDocument(RawEdoDoc rawEdoDoc, LocalDateTime dateTime)
    {
        log.debug("Inserting new edo with flowId {} and id {}", rawEdoDoc.getDocFlowId(), rawEdoDoc.getDocId());
        // The existence check and the update or insert run in one transaction callback, keyed on
        // all four identifying columns. request_date receives the given dateTime on both paths.
        t.inTransaction(s ->
        {
            if (rawDocumentExists(rawEdoDoc.getDocFlowId(), rawEdoDoc.getDocId(), rawEdoDoc.getReglamentCode(), rawEdoDoc.getTransactionCode()))
            {
                jdbcTemplate.update(
                        "UPDATE edo_raw_documents SET " +
                                "request_date = ?, " +
                                "package_state_system_name = ?, " +
                                "package_flow_system_name = ?, " +
                                "body = ? " +
                                "WHERE doc_flow_id = ? AND doc_id = ? AND reglament_code = ? AND transaction_code = ?",
                        dateTime,
                        rawEdoDoc.getPackageStateSystemName(),
                        rawEdoDoc.getPackageFlowSystemName(),
                        rawEdoDoc.getBody(),
                        rawEdoDoc.getDocFlowId(),
                        rawEdoDoc.getDocId(),
                        rawEdoDoc.getReglamentCode(),
                        rawEdoDoc.getTransactionCode()
                );
            }
            else
            {
                jdbcTemplate.update(
                        "INSERT INTO edo_raw_documents " +
                                "(request_date, " +
                                "doc_flow_id, " +
                                "doc_id, " +
                                "reglament_code, " +
                                "transaction_code, " +
                                "package_state_system_name, " +
                                "package_flow_system_name, " +
                                "body) " +
                                "VALUES " +
                                "(?, ?, ?, ?, ?, ?, ?, ?)",
                        dateTime,
                        rawEdoDoc.getDocFlowId(),
                        rawEdoDoc.getDocId(),
                        rawEdoDoc.getReglamentCode(),
                        rawEdoDoc.getTransactionCode(),
                        rawEdoDoc.getPackageStateSystemName(),
                        rawEdoDoc.getPackageFlowSystemName(),
                        rawEdoDoc.getBody()
                );
            }
        });
    }

    public void deleteAllRawDocs()
    {
        t.inTransaction(s ->
        {
            // Clears raw packages only; vs_edo_documents is not touched.
            jdbcTemplate.execute("DELETE FROM edo_raw_documents");
        });
    }

    @Override
    public void deleteDocument(@NotNull String docId)
    {
        t.inTransaction(s ->
        {
            // Raw rows are matched by doc_id alone, so rows from every doc flow with this id are
            // removed.
            jdbcTemplate.update("DELETE FROM edo_raw_documents WHERE doc_id = ?", docId);
            // The named :doc_id parameter is filled from docId; the matching document rows are
            // removed in the same callback as the raw rows.
            documentsMapper.deleteFrom(DocumentEntity.class, "WHERE doc_id = :doc_id", docId);
        });
    }

    @Override
    public void saveDocument(DocumentEntity document)
    {
        t.inTransaction(s ->
        {
            // A non-null id means the document was stored before, so the document and each of its
            // positions are updated.
            if (document.getId() != null)
            {
                documentsMapper.update(document);
                for (DocumentPositionEntity pos : document.getPositions())
                {
                    documentsMapper.update(pos);
                }
            }
            else
            {
                // The document is inserted before its positions because each position's
                // id_document is bound through the DocumentEntity wrapper, which reads the
                // document's id.
                documentsMapper.insert(document);
                for (DocumentPositionEntity pos : document.getPositions())
                {
                    documentsMapper.insert(pos);
                }
            }
        });
    }

    @Override
    public DocumentEntity getDocument(final String docFlowId, final String docId)
    {
        return t.inTransaction(() -> {
            try
            {
                DocumentEntity result = null;
                List<DocumentEntity> list = documentsMapper.selectList(
                        DocumentEntity.class,
                        "SELECT * FROM vs_edo_documents WHERE doc_flow_id = :doc_flow_id AND doc_id = :doc_id",
                        docFlowId, docId
                );
                if (list.size() > 1)
                {
                    // duplicates: keep only the record with the highest id
                    documentsMapper.execSQL("DELETE FROM vs_edo_documents d1 USING vs_edo_documents d2 WHERE d1.id < d2.id AND d1.doc_flow_id = d2.doc_flow_id AND d1.doc_id = d2.doc_id");
                    result = list.stream().max(Comparator.comparing(DocumentEntity::getId)).orElse(null);
                }
                else if (list.size() == 1)
                {
                    result = list.get(0);
                }

                if (result != null)
                {
                    // The select reads only the document row, so positions are loaded by id and
                    // added here. When no row matches, the method returns null and loads no
                    // positions.
                    result.getPositions().addAll(getDocumentPositions(result));
                }

                return result;
            }
            catch (Exception e)
            {
                // Logs both ids with the exception, then rethrows so the failure still reaches
                // inTransaction and the caller.
                log.error("docFlowId: '{}'; docId: '{}'", docFlowId, docId, e);
                throw e;
            }
        });
    }

    /**
     * Points each loaded position at the given document, so all positions share the returned
     * instance rather than the copies built by the DocumentEntity wrapper.
     */
    private List<DocumentPositionEntity> getDocumentPositions(DocumentEntity document)
    {
        return documentsMapper.selectList(DocumentPositionEntity.class, "SELECT * FROM vs_edo_document_positions WHERE id_document = :id_document", document.getId())
                .stream()
                .map(p -> p.setDocument(document))
                .collect(Collectors.toList());
    }
}
