/*
 * Persistence contract for unsent message entities: save one, read the next batch up to a limit,
 * and delete by ids.
 */
package ru.vallera.pos.prismabridge;

import java.util.List;

public interface PrismaMessagesDAO {
    void saveUnsendedMessage(PrismaMessageEntity prismaMessageEntity);

    List<PrismaMessageEntity> getNextUnsendedMessages(int limit);

    void deletePrismaMessages(List<Long> successfulMessagesIds);

}
