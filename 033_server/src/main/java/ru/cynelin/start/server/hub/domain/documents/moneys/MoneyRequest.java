/*
 * Builds the request that sends a batch of money entities to the hub's MONEYS URL under the given
 * UUID, wrapping them in MoneyRequestData and expecting a DocumentResponse back.
 */
package ru.cynelin.start.server.hub.domain.documents.moneys;

import java.util.List;
import java.util.UUID;

import ru.vallera.pos.check.MoneyEntity;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.domain.documents.DocumentResponse;

public class MoneyRequest extends BaseRequest<DocumentResponse> {

    public MoneyRequest(UUID uuid, List<MoneyEntity> moneys) {
        super(DocumentResponse.class,
                HubMethodMapping.MONEYS.getUrl(),
                uuid,
                new MoneyRequestData(moneys));
    }
}
