/*
 * JDBC-backed store for messages that could not be sent, built on a JDBCMapper registered for
 * PrismaMessageEntity. Every operation catches and logs its own exceptions, so callers never see a
 * database failure. A failed save loses the message, a failed read returns an empty list, and a
 * failed delete leaves the rows in place.
 */
package ru.vallera.pos.prismabridge;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.datasource.jdbc.JDBCMapper;
import ru.vallera.pos.datasource.jdbc.JDBCMapperGetter;
import ru.vallera.pos.datasource.jdbc.JDBCMapperImpl;
import ru.cynelin.start.services.db.DBService;

public class PrismaMessagesDAOImpl implements JDBCMapperGetter, PrismaMessagesDAO {
    private static Logger log = LoggerFactory.getLogger(PrismaMessagesDAOImpl.class);
    private JDBCMapper mapper;

    public PrismaMessagesDAOImpl(DBService dbService) {
        mapper = new JDBCMapperImpl(dbService);
        mapper.addEntities(PrismaMessageEntity.class);
    }

    public void saveUnsendedMessage(PrismaMessageEntity prismaMessageEntity) {
        try {
            mapper.insert(prismaMessageEntity);
        } catch (Exception e) {
            log.error("cannot save unsended packet: {}", prismaMessageEntity, e);
        }
    }

    @Override
    public List<PrismaMessageEntity> getNextUnsendedMessages(int limit) {
        try {
            // Rows come back in ascending id order, at most limit of them, so reading and then
            // deleting the returned ids works through the oldest rows first.
            return mapper.selectListByCondition(PrismaMessageEntity.class, "ORDER BY id LIMIT :limit", limit);
        } catch (Exception e) {
            log.error("Cannot select prisma packets", e);
        }
        return Collections.emptyList();
    }

    public void deletePrismaMessages(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return;

        try {
            // Ids are Longs, so the clause is a plain numeric list: ids [3, 7] give WHERE id in
            // (3,7).
            mapper.deleteFrom(PrismaMessageEntity.class, "WHERE id in (" + StringUtils.join(ids, ',') + ")");
        } catch (Exception e) {
            log.error("Cannot delete prisma events {}", ids, e);
        }
    }

    @Override
    public JDBCMapper getJDBCMapper() {
        return mapper;
    }
}
