/*
 * Implements LoyTxDao with Hibernate, running every call through inTransaction. That method opens
 * a fresh session, begins a transaction, commits on success, rolls back and rethrows on a
 * RuntimeException, and closes the session in every case. The static form is shared with
 * CashAdvertisingActionDaoImpl. Entities returned are no longer attached to a session.
 */
package ru.vallera.pos.loyal.cash.persistence;

import java.util.Collection;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

import ru.vallera.discount.processing.entity.LoyAdvActionInPurchaseEntity;
import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.datasource.HibernateFactory;

/**
 * LoyTxDao over the program's database (Hibernate), one session and transaction per call.
 */
public class LoyTxDaoImpl implements LoyTxDao {

	private final HibernateFactory hibernateFactory;

	public LoyTxDaoImpl(HibernateFactory hibernateFactory) {
		this.hibernateFactory = hibernateFactory;
	}

	/**
	 * Runs the work in a session and transaction of its own.
	 */
	public static <T> T inTransaction(SessionFactory sessionFactory, Function<Session, T> work) {
		Session session = sessionFactory.openSession();
		Transaction transaction = session.beginTransaction();
		try {
			T result = work.apply(session);
			transaction.commit();
			return result;
		} catch (RuntimeException e) {
			transaction.rollback();
			throw e;
		} finally {
			session.close();
		}
	}

	private <T> T inTransaction(Function<Session, T> work) {
		return inTransaction(hibernateFactory.getSessionFactory(), work);
	}

	@Override
	public LoyTransactionEntity saveLoyTx(LoyTransactionEntity tx) {
		// saveOrUpdate inserts a new transaction or updates a stored one; the same instance is
		// returned.
		return inTransaction(session -> {
			session.saveOrUpdate(tx);
			return tx;
		});
	}

	@Override
	public LoyTransactionEntity getLoyTxById(long id) {
		// Yields null when no row has the id.
		return inTransaction(session -> (LoyTransactionEntity) session.get(LoyTransactionEntity.class, id));
	}

	/**
	 * Stamps the transaction with the check's number, time, cash and shift.
	 */
	@Override
	public LoyTransactionEntity linkTxToReceipt(LoyTransactionEntity tx, PurchaseEntity check) {
		// The sale time, cash and shift are written only when the check has them, so earlier
		// values on tx are kept otherwise; the stamped transaction is then saved in its own
		// transaction.
		tx.setPurchaseNumber(check.getNumber());
		if (check.getDateCommit() != null) {
			tx.setSaleTime(check.getDateCommit());
		}
		if (check.getShift() != null) {
			tx.setCashNumber(check.getShift().getCashNum());
			tx.setShiftNumber(check.getShift().getNumShift());
		}
		return saveLoyTx(tx);
	}

	@Override
	public LoyAdvActionInPurchaseEntity getLoyAdvActionByGuid(String advActionGuid) {
		// Several rows may share a guid; the one with the lowest id is returned, or null when none
		// exists.
		return inTransaction(session -> (LoyAdvActionInPurchaseEntity) session
				.createQuery("FROM LoyAdvActionInPurchaseEntity a WHERE a.guid = :guid ORDER BY a.id")
				.setParameter("guid", advActionGuid).setMaxResults(1).uniqueResult());
	}

	@Override
	public LoyAdvActionInPurchaseEntity saveLoyAdvAction(LoyAdvActionInPurchaseEntity advAction) {
		return inTransaction(session -> {
			session.saveOrUpdate(advAction);
			return advAction;
		});
	}

	@Override
	public int removeLoyTxByIds(Collection<Long> loyTxIds) {
		// Native SQL on loy_transaction; the result is the number of rows deleted.
		return inTransaction(session -> session.createSQLQuery("DELETE FROM loy_transaction WHERE id IN (:ids)")
				.setParameterList("ids", loyTxIds).executeUpdate());
	}
}
