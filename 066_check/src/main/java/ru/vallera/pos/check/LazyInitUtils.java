/*
 * Saves and eagerly loads the object graph of purchases and other documents through Hibernate, so
 * that lazy collections and references can be used after the session is gone. The save methods
 * cascade by hand from purchase to payments, payment transactions and slips. The load methods call
 * Hibernate.initialize on each lazy association in turn, which needs the entity's session to still
 * be open. The one-argument load methods rely on a session the caller already holds, while the
 * session-taking variant opens a transaction of its own if needed.
 */
package ru.vallera.pos.check;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.Transaction;

import ru.vallera.pos.fiscalprinter.datastruct.documents.EgaisDocument;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PaymentTransactionEntity;
import ru.vallera.pos.payments.PaymentTransactionSlipEntity;
import ru.vallera.pos.registration.RegistrationEntity;

public class LazyInitUtils {

	/**
	 * The purchase is saved before its payments and positions, so the children are written after
	 * the parent they belong to.
	 */
	public static void savePurchaseWithDependencies(PurchaseEntity purchase, Session session) {
		session.saveOrUpdate(purchase);
		for (PaymentEntity payment : purchase.getPayments()) {
			savePaymentWithDependencies(payment, session);
		}
		if (purchase.getPositions() != null) {
			for (PositionEntity position : purchase.getPositions()) {
				session.saveOrUpdate(position);
			}
		}
	}

	public static void savePaymentWithDependencies(PaymentEntity payment, Session session) {
		session.saveOrUpdate(payment);
		for (PaymentTransactionEntity paymentTransaction : payment.getTransactions()) {
			savePaymentTransactionWithDependencies(paymentTransaction, session);
		}
	}

	/**
	 * The transaction is saved before its slips so that its id, once assigned, can be copied into
	 * each slip's composite key before that slip is saved.
	 */
	public static void savePaymentTransactionWithDependencies(PaymentTransactionEntity paymentTransaction, Session session) {
		session.saveOrUpdate(paymentTransaction);
		for (PaymentTransactionSlipEntity paymentTransactionSlip : paymentTransaction.getSlips()) {
			paymentTransactionSlip.getPaymentTransactionSlipEntityPK().setPaymentTransactionId(paymentTransaction.getId());
			session.saveOrUpdate(paymentTransactionSlip);
		}
	}

	/**
	 * Dispatches on the runtime type: purchases and shift reports get their lazy parts loaded, the
	 * listed plain types are accepted unchanged, a null document is ignored, and any other type
	 * throws IllegalArgumentException.
	 */
	public static <T extends DocumentEntity> void loadDocumentWithDependencies(T document) {
		if (document != null) {
			if (document instanceof PurchaseEntity) {
				loadPurchaseWithDependencies((PurchaseEntity) document);
			} else if (document instanceof ReportShiftEntity) {
				loadReportShiftWithDependencies((ReportShiftEntity) document);
			} else if (document instanceof IntroductionEntity || document instanceof WithdrawalEntity
					|| (Object) document instanceof RegistrationEntity) {
				// these documents have no lazy dependencies to load
			} else {
				throw new IllegalArgumentException("Don't know class " + document.getClass());
			}
		}
	}

	public static <T extends DocumentEntity> void loadDocumentWithDependencies(Iterable<T> documents) {
		if (documents != null) {
			for (DocumentEntity document : documents) {
				loadDocumentWithDependencies(document);
			}
		}
	}

	public static void loadReportShiftWithDependencies(ReportShiftEntity reportShift) {
		if (reportShift != null) {
			Hibernate.initialize(reportShift.getPaymentsTypes());
		}
	}

	public static void loadPositionWithDependencies(PositionEntity position) {
		if (position != null) {
			Hibernate.initialize(position.getManualAdvertisingActions());
		}
	}

	/**
	 * Starts a transaction only when none is active; t is set to null to mark a caller-owned
	 * transaction, so the finally block rolls back only the one begun here and leaves the caller's
	 * transaction alone. The rollback also runs when loading throws.
	 */
	public static void loadPurchaseWithDependencies(PurchaseEntity purchase, Session session) {
		if (purchase != null) {
			Transaction t = session.getTransaction();
			try {
				if (!t.isActive()) {
					t.begin();
				} else {
					t = null;
				}
				loadPurchaseWithDependencies(purchase);
			} finally {
				if (t != null && t.isActive()) {
					t.rollback();
				}
			}
		}
	}

	public static void loadPurchaseWithDependencies(Iterable<PurchaseEntity> purchases) {
		if (purchases != null) {
			for (PurchaseEntity purchase : purchases) {
				loadPurchaseWithDependencies(purchase);
			}
		}
	}

	public static void loadPurchaseWithDependencies(PurchaseEntity purchase) {
		if (purchase != null) {
			loadPurchase(purchase);
		}
	}

	/**
	 * Recurses into refund purchases, so a chain of refunds is loaded to full depth. Transactions
	 * are first initialized as a collection and then walked one by one, so that each one's slips,
	 * payment and purchase are loaded too.
	 */
	private static void loadPurchase(PurchaseEntity purchase) {
		Hibernate.initialize(purchase.getManualAdvertisingActions());
		Hibernate.initialize(purchase.getCards());
		Hibernate.initialize(purchase.getTransactions());
		Hibernate.initialize(purchase.getExtData());
		Hibernate.initialize(purchase.getExciseBottles());
		Hibernate.initialize(purchase.getCustomer());
		if (purchase.getPositions() != null) {
			for (PositionEntity position : purchase.getPositions()) {
				loadPositionWithDependencies(position);
			}
		}
		if (purchase.getPayments() != null) {
			for (PaymentEntity payment : purchase.getPayments()) {
				loadPaymentWithDependencies(payment);
			}
		}
		loadPaymentTransactionWithDependencies(purchase.getTransactions());
		if (purchase.getRefundPurchases() != null) {
			for (PurchaseEntity subPurchase : purchase.getRefundPurchases()) {
				loadPurchase(subPurchase);
			}
		}
	}

	public static void loadPaymentWithDependencies(PaymentEntity payment) {
		if (payment != null) {
			loadPaymentTransactionWithDependencies(payment.getTransactions());
		}
	}

	public static void loadPaymentTransactionWithDependencies(PaymentTransactionEntity paymentTransaction) {
		if (paymentTransaction != null) {
			Hibernate.initialize(paymentTransaction.getSlips());
			Hibernate.initialize(paymentTransaction.getPayment());
			Hibernate.initialize(paymentTransaction.getPurchase());
		}
	}

	public static void loadPaymentTransactionWithDependencies(Iterable<PaymentTransactionEntity> paymentTransactions) {
		if (paymentTransactions != null) {
			for (PaymentTransactionEntity paymentTransaction : paymentTransactions) {
				loadPaymentTransactionWithDependencies(paymentTransaction);
			}
		}
	}

	/**
	 * Adds an EGAIS service document only when both the URL and the sign are non-blank. The number
	 * is the fiscal document number, or the purchase number when that is null. For example, a null
	 * fiscal number and purchase number 57 give 57.
	 */
	public static void loadEGAISSlip(PurchaseEntity purchase) {
		if (purchase != null) {
			String url = purchase.getExtData(PurchaseExtDataKey.EGAIS_URL_EXCISE);
			String sign = purchase.getExtData(PurchaseExtDataKey.EGAIS_SIGN_EXCISE);
			if (StringUtils.isNotBlank(url) && StringUtils.isNotBlank(sign)) {
				purchase.getServiceDocs().add(new EgaisDocument(url, sign, purchase,
						(Long) ObjectUtils.defaultIfNull(purchase.getFiscalDocumentNumber(), purchase.getNumber())));
			}
		}
	}

}
