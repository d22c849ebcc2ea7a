/*
 * Holds one MoneyData per MoneyEntity, in input order. An empty input gives an empty list, and a
 * null list throws.
 */
package ru.cynelin.start.server.hub.domain.documents.moneys;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.check.MoneyEntity;
import ru.cynelin.domain.BaseRequestData;

class MoneyRequestData implements BaseRequestData {

    private List<MoneyData> documents;

    MoneyRequestData(List<MoneyEntity> moneys) {
        this.documents = moneys.stream().map(MoneyData::new).collect(Collectors.toList());
    }
}
