/*
 * Turns a cash deposit or withdrawal document into a fixed, serializable request record holding
 * its shift, number, commit time, cashier and sum.
 */
package ru.cynelin.start.server.hub.domain.documents.moneys;

import java.time.ZonedDateTime;

import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.MoneyEntity;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.domain.CashierMeta;
import ru.cynelin.start.server.hub.domain.CashierMetaFactory;
import ru.cynelin.utils.time.DateConverters;

class MoneyData implements BaseRequestData {

    private static final long serialVersionUID = 6084502830690080893L;

    private final MoneyType type;

    private final long shift;

    private final long number;

    private final ZonedDateTime date;

    private final CashierMeta cashier;

    private final Long sum;

    public MoneyData(final DocumentEntity moneyEntity) {
	// Any entity that is not an IntroductionEntity, whatever its class, is recorded as MONEY_OUT.
	type = moneyEntity instanceof IntroductionEntity ? MoneyType.MONEY_IN : MoneyType.MONEY_OUT;
	shift = moneyEntity.getShift().getNumShift();
	number = moneyEntity.getNumber();
	date = DateConverters.toZonedDateTime(moneyEntity.getDateCommit());
	cashier = CashierMetaFactory.INSTANCE.createMetaFromUserEntity(moneyEntity.getSession().getUser());
	// The argument must also be a MoneyEntity, or this cast throws ClassCastException.
	sum = ((MoneyEntity) moneyEntity).getValue();
    }
}
