/*
 * Flattens one cash money entity into shift number, document number, commit date, cashier
 * metadata, direction and sum, so that it can be one entry of the document list in
 * MoneyRequestData.
 */
package ru.cynelin.start.server.hub.domain.documents.moneys;

import java.time.ZonedDateTime;

import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.MoneyEntity;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.domain.CashierMeta;
import ru.cynelin.start.server.hub.domain.CashierMetaFactory;
import ru.cynelin.utils.time.DateConverters;

class MoneyData implements BaseRequestData {

    private long shift;
    private long number;
    private ZonedDateTime date;
    private CashierMeta cashier;

    private MoneyType type;
    private Long sum;

    public MoneyData(MoneyEntity money) {
        // Any entity that is not an IntroductionEntity counts as MONEY_OUT, so a new money subtype
        // would also land there.
        this.type = money instanceof IntroductionEntity ? MoneyType.MONEY_IN : MoneyType.MONEY_OUT;
        this.shift = money.getShift().getNumShift();
        this.number = money.getNumber();
        this.date = DateConverters.toZonedDateTime(money.getDateCommit());
        // The cashier comes from the session's user, so a money entity whose session is null
        // throws here.
        this.cashier = CashierMetaFactory.INSTANCE.createMetaFromUserEntity(money.getSession().getUser());
        this.sum = money.getValue();
    }
}
