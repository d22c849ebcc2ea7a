/*
 * Connects AdvResultPersistenceManager to the cash's LoyTxDao. Each lookup and save it overrides
 * delegates to one DAO call, so each runs in a transaction of its own. The actions given to the
 * constructor go straight to the superclass.
 */
package ru.vallera.pos.loyal.cash.service;

import java.util.Collection;

import ru.vallera.discount.processing.entity.LoyAdvActionInPurchaseEntity;
import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.service.AdvResultPersistenceManager;
import ru.vallera.pos.loyal.cash.persistence.LoyTxDao;

/**
 * Stores loyalty transactions of the cash through its LoyTxDao.
 */
class CashAdvResultPersistenceManager extends AdvResultPersistenceManager {

	private final LoyTxDao loyTxDao;

	CashAdvResultPersistenceManager(LoyTxDao loyTxDao, Collection<AdvertisingActionEntity> actions) {
		super(actions);
		this.loyTxDao = loyTxDao;
	}

	@Override
	protected LoyAdvActionInPurchaseEntity findAdvAction(String guid) {
		// Null when no action with the guid is stored; with several, the one with the lowest id.
		return loyTxDao.getLoyAdvActionByGuid(guid);
	}

	@Override
	protected LoyAdvActionInPurchaseEntity saveAdvAction(LoyAdvActionInPurchaseEntity advAction) {
		return loyTxDao.saveLoyAdvAction(advAction);
	}

	@Override
	public LoyTransactionEntity saveOrUpdate(LoyTransactionEntity tx) {
		return loyTxDao.saveLoyTx(tx);
	}
}
