/*
 * Computes shift counters over the Hibernate session supplied by the SessionController: counts and
 * net sums of registered, fiscalized sale and return checks, cancelled checks, and cash-in and
 * cash-out documents. Each public getter delegates to a private calc method. Each calc method
 * begins a transaction if none is active, runs one HQL or Criteria query, then rolls back or
 * commits, and turns a Long, Integer or null result into a Long. It also rebuilds a shift report's
 * per-payment-type entries through JPA criteria, and builds a per-department report from a list of
 * purchases. One static instance is kept, bound to the controller it was last created for.
 */
package ru.vallera.pos.check.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.DepartReportRecord;
import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.check.ReportPaymentTypeEntity;
import ru.vallera.pos.check.ReportPaymentTypeEntityPK;
import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.check.WithdrawalEntity;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.viki.lang.V;

/**
 * Подсчет счетчиков смены (количество и суммы чеков, внесений и изъятий) по фискализированным документам.
 * Экземпляр один на контроллер сессий.
 */
class CountersCalculator{
	
	/**
	 * Monitor for the double-checked creation in getInstance; static because the instance it
	 * guards is static.
	 */
	private final static Object lock = new Object();
	
	/**
	 * начальная сумма чека
	 */
	private static final String CHECKSUM_START = "checkSumStart";
	/**
	 * покупки для суммирования
	 */
	private static final String PURCHASE = "purchase";
	/**
	 * смена для суммирования
	 */
	private static final String SHIFT = "shift";
	/**
	 * признак возврата
	 */
	private static final String IS_REFUND = "isRefund";
	/**
	 * оплаченная сумма
	 */
	private static final String SUMPAY = "sumPay";
	/**
	 * сумма сдачи
	 */
	private static final String CHANGE = "change";
	/**
	 * сумма внесения
	 */
	private static final String CASH_IN_SUM = "value";
	/**
	 * сумма изъятия
	 */
	private static final String CASH_OUT_SUM = "value";
	/**
	 * статус чека для фильтрации
	 */
	private static final String CHECK_STATUS = "checkStatus";
	/**
	 * тип покупки - приход/расход
	 */
	private static final String TYPE = "purchaseType";
	/**
	 * номер фискального документа
	 */
	private static final String FISCAL_DOC_NUM = "fiscalDocNum";

	/**
	 * The shared instance. It is replaced whenever getInstance is called with a controller other
	 * than the one it holds.
	 */
	private static CountersCalculator calculator;
	
	/**
	 * Gives the Hibernate session used by every calc method, so all counters read through that
	 * controller's session.
	 */
	private SessionController controller;
	
	/**
	 * The outer check skips locking when the instance already belongs to this controller. The
	 * inner check under the lock stops two threads that both passed the outer check from each
	 * building an instance. Calling with controllers A, B, then A creates three instances in turn.
	 */
	public static CountersCalculator getInstance(SessionController controller) {
		if(isInstanceNotExists(controller)){
			synchronized(lock){
				if(isInstanceNotExists(controller)){
					calculator = new CountersCalculator(controller);
				}
			}
		}
		return calculator;
	}
	
	/**
	 * Compares controllers by reference, so two distinct controller objects always count as
	 * different even if they are equal in content.
	 */
	private static boolean isInstanceNotExists(SessionController controller) {
		return calculator == null || calculator.controller != controller;
	}
	
	private CountersCalculator(SessionController controller) {
		this.controller = controller;
	}
	
	/**
	 * Counts distinct purchases that have at least one payment whose paymentType differs from the
	 * simple class name of CashPaymentEntity. A check paid partly in cash and partly by card is
	 * counted here and also by the cash count. DISTINCT keeps a check with two card payments from
	 * being counted twice. The transaction is rolled back because the query only reads.
	 */
	private Long calcCountCashLessPurchase(ShiftEntity shift, boolean isRefund){
		Session session = controller.getSession();
		Transaction t = session.getTransaction();
		if(!t.isActive())t.begin();
		Query q = session.createQuery("SELECT count(distinct p.purchase) FROM PaymentEntity p WHERE p.purchase.isRefund = :isRefund AND p.purchase.shift = :shift AND p.purchase.checkStatus = :checkStatus AND p.purchase.purchaseType = :purchaseType AND p.purchase.fiscalDocNum IS NOT NULL AND p.paymentType != :paymentClass");
		q.setParameter(IS_REFUND, isRefund);
		q.setParameter(SHIFT, shift);
		q.setParameter(CHECK_STATUS, CheckStatus.Registered);
		q.setParameter(TYPE, PurchaseType.INFLOW);
		q.setParameter("paymentClass", CashPaymentEntity.class.getSimpleName());
		Object count = q.uniqueResult();
		t.rollback();
		if(count instanceof Long){
			return (Long)count; 
		}
		//в зависимости от БД результат может прийти как Integer
		return ((Integer)count).longValue();
	}
	
	/**
	 * With a null paymentClass, every registered, fiscalized inflow purchase of the shift is
	 * counted. A purchase is counted only if it has at least one payment row, because the query
	 * starts from PaymentEntity. With a class, only purchases with a payment whose paymentType
	 * equals that class's simple name are counted.
	 */
	private Long calcCountPurchase(ShiftEntity shift, Class<? extends PaymentEntity> paymentClass, boolean isRefund){
		Session session = controller.getSession();
		Transaction t = session.getTransaction();
		if(!t.isActive())t.begin();
		Query q;
		if (paymentClass == null) {
			q = session.createQuery("SELECT count(distinct p.purchase) FROM PaymentEntity p WHERE p.purchase.isRefund = :isRefund AND p.purchase.shift = :shift AND p.purchase.checkStatus = :checkStatus AND p.purchase.purchaseType = :purchaseType AND p.purchase.fiscalDocNum IS NOT NULL");
		} else {
			q = session.createQuery("SELECT count(distinct p.purchase) FROM PaymentEntity p WHERE p.purchase.isRefund = :isRefund AND p.purchase.shift = :shift AND p.purchase.checkStatus = :checkStatus AND p.purchase.purchaseType = :purchaseType AND p.purchase.fiscalDocNum IS NOT NULL AND p.paymentType = :paymentClass");
			q.setParameter("paymentClass", paymentClass.getSimpleName());
		}
		q.setParameter(IS_REFUND, isRefund);
		q.setParameter(SHIFT, shift);
		q.setParameter(CHECK_STATUS, CheckStatus.Registered);
		q.setParameter(TYPE, PurchaseType.INFLOW);
		Object count = q.uniqueResult();
		t.rollback();
		if(count instanceof Long){
			return (Long)count; 
		}
		return ((Integer)count).longValue();
	}
	
	/**
	 * Counts rows of the given document class in this shift that carry a fiscal document number.
	 * Unlike the purchase counts, this commits the transaction rather than rolling it back.
	 */
	private Long calcCountDocument(ShiftEntity shift, Class<? extends DocumentEntity> documentClass) {
		Transaction t = controller.getSession().getTransaction();
		if(!t.isActive())t.begin();
		Criteria criteria = controller
				.getSession()
				.createCriteria(documentClass)
				.add(Restrictions.eq(SHIFT, shift))
				.add(Restrictions.isNotNull(FISCAL_DOC_NUM))
				.setProjection(Projections.rowCount());
		Object count = criteria.uniqueResult();
		t.commit();
		if(count instanceof Long){
			return (Long)count; 
		}
		return ((Integer)count).longValue();
	}

	/**
	 * Net amount taken for matching checks is the sum of sumPay minus the sum of change. For
	 * example, 1000 paid with 150 change gives 850. The two sums run as separate queries, each in
	 * its own transaction.
	 */
	private Long calcSumPurchase(ShiftEntity shift, Class<? extends PaymentEntity> paymentClass, boolean isRefund){
		//вычитаем сдачу из оплаченной суммы
		Long count = calcSumPurchase(shift, paymentClass, isRefund, SUMPAY);
		count-=calcSumPurchase(shift, paymentClass, isRefund, CHANGE);
		return count;
	}
	
	/**
	 * Sums sumProperty over payments of paymentClass, joined through the purchase association so
	 * the shift, refund, status, type and fiscal filters apply to the check. Criteria on
	 * PaymentEntity.class is polymorphic and so covers every payment subclass. When no rows match,
	 * SUM yields null, which is replaced by 0.
	 */
	private Long calcSumPurchase(ShiftEntity shift, Class<? extends PaymentEntity> paymentClass, boolean isRefund, String sumProperty){
		Transaction t = controller.getSession().getTransaction();
		if(!t.isActive())t.begin();
		Criteria criteria = controller.getSession()
				.createCriteria(paymentClass)
				.setProjection(Projections.sum(sumProperty))
				.createCriteria(PURCHASE)
				.add(Restrictions.eq(SHIFT, shift))
				.add(Restrictions.eq(IS_REFUND, isRefund))
				.add(Restrictions.eq(CHECK_STATUS, CheckStatus.Registered))
				.add(Restrictions.eq(TYPE, PurchaseType.INFLOW))
				.add(Restrictions.isNotNull(FISCAL_DOC_NUM));
		Object count = criteria.uniqueResult();
		t.commit();
		if(count == null){
			count = 0l;
		} 
		if(count instanceof Long){
			return (Long)count; 
		}
		return ((Integer)count).longValue();
	}
	
	/**
	 * Net amount of cancelled, fiscalized inflow checks: the sum of checkSumStart minus the sum of
	 * discountValueTotal. For example, start sums totalling 500 with 50 of discounts give 450.
	 */
	private Long calcSumPurchaseCancel(ShiftEntity shift) {
		Transaction t = controller.getSession().getTransaction();
		if(!t.isActive()){
			t.begin();
		}
		Criteria criteria = controller.getSession()
				.createCriteria(PurchaseEntity.class)
				.setProjection(Projections.projectionList()
						.add(Projections.sum(CHECKSUM_START))
						.add(Projections.sum("discountValueTotal")))
				.add(Restrictions.eq(SHIFT, shift))
				.add(Restrictions.eq(CHECK_STATUS, CheckStatus.Cancelled))
				.add(Restrictions.eq(TYPE, PurchaseType.INFLOW))
				.add(Restrictions.isNotNull(FISCAL_DOC_NUM));
		// Both projected sums come back in one row; either is null when nothing matches, so each
		// null is read as 0 before subtracting.
		Object[] result = (Object[])criteria.uniqueResult();
		t.commit();
		Long[] counts = new Long[result.length];
		for(int q = 0;q<result.length;q++){
			if (result[q] == null) {
				counts[q] = 0l;
			}else{
				counts[q] = (Long)result[q];
			}
		}
		return (counts[0]-counts[1]);
	}
	/**
	 * Counts cancelled, fiscalized inflow checks. The result is narrowed to Integer, so a Long
	 * count goes through intValue.
	 */
	private Integer calcCountPurchaseCancel(ShiftEntity shift) {
		Transaction t = controller.getSession().getTransaction();
		if(!t.isActive()){
			t.begin();
		}
		Criteria criteria = controller.getSession()
				.createCriteria(PurchaseEntity.class)
				.setProjection(Projections.count("id"))
				.add(Restrictions.eq(SHIFT, shift))
				.add(Restrictions.eq(CHECK_STATUS, CheckStatus.Cancelled))
				.add(Restrictions.eq(TYPE, PurchaseType.INFLOW))
				.add(Restrictions.isNotNull(FISCAL_DOC_NUM));
		Object count = criteria.uniqueResult();
		t.commit();
		if(count instanceof Long){
			return ((Long)count).intValue(); 
		}
		return (Integer)count;
	}
	
	/**
	 * Sums value over fiscalized cash-in documents of the shift, giving 0 when there are none.
	 */
	private Long calcSumCashIn(ShiftEntity shift){
		Transaction t = controller.getSession().getTransaction();
		if(!t.isActive()){
			t.begin();
		}
		Criteria criteria = controller.getSession()
				.createCriteria(IntroductionEntity.class)
				.setProjection(Projections.sum(CASH_IN_SUM))
				.add(Restrictions.eq(SHIFT, shift))
				.add(Restrictions.isNotNull(FISCAL_DOC_NUM));
		Object count = criteria.uniqueResult();
		t.commit();
		if(count == null){
			count = 0l;
		}
		if(count instanceof Long){
			return (Long)count; 
		}
		return ((Integer)count).longValue();
	}
	
	/**
	 * Same as calcSumCashIn but over withdrawal documents; CASH_OUT_SUM names the same value
	 * property.
	 */
	private Long calcSumCashOut(ShiftEntity shift){
		Transaction t = controller.getSession().getTransaction();
		if(!t.isActive()){
			t.begin(); 
		}
		Criteria criteria = controller.getSession()
				.createCriteria(WithdrawalEntity.class)
				.setProjection(Projections.sum(CASH_OUT_SUM))
				.add(Restrictions.eq(SHIFT, shift))
				.add(Restrictions.isNotNull(FISCAL_DOC_NUM));
		Object count = criteria.uniqueResult();
		t.commit();
		if(count == null){
			count = 0l;
		}
		if(count instanceof Long){
			return (Long)count; 
		}
		return ((Integer)count).longValue();
	}

	public Long getCountPurchase(ShiftEntity shift) {
		return calcCountPurchase(shift, null, false);
	}

	public Long getCountCashPurchase(ShiftEntity shift) {
		return calcCountPurchase(shift, CashPaymentEntity.class, false);
	}

	/**
	 * Cashless count uses the inequality query, so mixed-payment checks appear in both this and
	 * getCountCashPurchase.
	 */
	public Long getCountCashlessPurchase(ShiftEntity shift) {
		return calcCountCashLessPurchase(shift, false);
	}

	public Long getCountReturn(ShiftEntity shift) {
		return calcCountPurchase(shift, null, true);
	}

	public Long getCountCashReturn(ShiftEntity shift) {
		return calcCountPurchase(shift, CashPaymentEntity.class, true);
	}

	public Long getCountCashlessReturn(ShiftEntity shift) {
		return calcCountCashLessPurchase(shift, true);
	}

	/**
	 * Widens the Integer count so that every getter returns Long.
	 */
	public Long getCountPurchaseCancel(ShiftEntity shift) {
		return calcCountPurchaseCancel(shift).longValue();
	}

	public Long getCountCashIn(ShiftEntity shift) {
		return calcCountDocument(shift, IntroductionEntity.class);
	}

	public Long getCountCashOut(ShiftEntity shift) {
		return calcCountDocument(shift, WithdrawalEntity.class);
	}
	
	public Long getSumCashIn(ShiftEntity shift) {
		return calcSumCashIn(shift);
	}
	
	public Long getSumCashOut(ShiftEntity shift) {
		return calcSumCashOut(shift);
	}
	
	/**
	 * PaymentEntity.class makes the criteria cover all payment kinds, giving the net total of
	 * sales.
	 */
	public Long getSumPurchase(ShiftEntity shift){
		return calcSumPurchase(shift, PaymentEntity.class, false);
	}
	
	public Long getSumPurchaseCancel(ShiftEntity shift){
		return calcSumPurchaseCancel(shift);
	}
	
	public Long getSumCashPurchase(ShiftEntity shift) {
		return calcSumPurchase(shift, CashPaymentEntity.class, false);
	}
	
	/**
	 * Cashless is derived as total minus cash, each net of change. For example, a total of 1200
	 * with 700 in cash gives 500 cashless.
	 */
	public Long getSumCashlessPurchase(ShiftEntity shift) {
		Long result = calcSumPurchase(shift, PaymentEntity.class, false);
		result-=calcSumPurchase(shift, CashPaymentEntity.class, false);
		return result;
	}

	public Long getSumReturn(ShiftEntity shift) {
		return calcSumPurchase(shift, PaymentEntity.class, true);
	}

	public Long getSumCashReturn(ShiftEntity shift) {
		return calcSumPurchase(shift, CashPaymentEntity.class, true);
	}

	/**
	 * Same derivation as for sales, applied to returns.
	 */
	public Long getSumCashlessReturn(ShiftEntity shift) {
		Long result = calcSumPurchase(shift, PaymentEntity.class, true);
		result-=calcSumPurchase(shift, CashPaymentEntity.class, true);
		return result;
	}
	
	/**
	 * Loads the registered, fiscalized inflow purchases of currentShift, resets the report's
	 * payment-type entries, then for every payment adds its endSumPay and a count of one. The
	 * entry's key is built from the report id, the payment type and the negated refund flag.
	 */
	public void fillPaymentsTypes(EntityManager em, ReportShiftEntity existingReport, ShiftEntity currentShift) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<PurchaseEntity> cq = cb.createQuery(PurchaseEntity.class);
		Root<PurchaseEntity> purchase = cq.from(PurchaseEntity.class);
		
		Predicate pShift = cb.equal(purchase.get(SHIFT), currentShift.getId());
		Predicate pStatus = cb.equal(purchase.get(CHECK_STATUS), CheckStatus.Registered);
		Predicate pFiscalized = cb.isNotNull(purchase.get(FISCAL_DOC_NUM));
		Predicate sale = cb.equal(purchase.get(TYPE), PurchaseType.INFLOW);
		cq.where(cb.and(pShift, pStatus, pFiscalized, sale));
		List<PurchaseEntity> result = em.createQuery(cq).getResultList();
		
		// A null map is replaced by an empty one. Otherwise existing entries keep their keys and
		// are zeroed, so a type with no payments this time stays in the report with count 0 and
		// sum 0.
		if (existingReport.getPaymentsTypes() == null) {
			existingReport.setPaymentsTypes(new HashMap<ReportPaymentTypeEntityPK, ReportPaymentTypeEntity>());
		} else {
			//обнуляем ранее посчитанные значения перед пересчетом
			for (ReportPaymentTypeEntity payment : existingReport.getPaymentsTypes().values()) {
				payment.setPCount(0);
				payment.setPSumm(0l);
			}
		}
		
		for (PurchaseEntity pe : result) {
			for (PaymentEntity p : pe.getPayments()) {
				// The third key part is true for sales and false for returns, so each payment type
				// gets separate sale and return entries.
				ReportPaymentTypeEntityPK key = new ReportPaymentTypeEntityPK(existingReport.getId(), p.getPaymentType(), !pe.isRefund());
				ReportPaymentTypeEntity payment = existingReport.getPaymentsTypes().get(key);
				if (payment == null) {
					// A missing entry is built from the key and the report, starting from the
					// values its constructor sets.
					payment = new ReportPaymentTypeEntity(key, existingReport);
				}
				payment.setPSumm(payment.getPSumm() + p.getEndSumPay());
				payment.setPCount(payment.getPCount() + 1);
			}
		}
	}
	
	/**
	 * Sums position amounts per department into eight maps: inflow or outflow, sale or return,
	 * total or cashless part. Only Registered checks are used; cancelled and other statuses are
	 * skipped.
	 */
	public DepartReport createDepartmentReport(ShiftEntity shift, List<PurchaseEntity> purchases) {
		Map<String, Long> depSumsInflow = new HashMap<String, Long>(); //приход
		Map<String, Long> depSumsInflowReturn = new HashMap<String, Long>(); //возврат прихода
		Map<String, Long> depSumsInflowCashless = new HashMap<String, Long>(); //приход по безналу
		Map<String, Long> depSumsInflowReturnCashless = new HashMap<String, Long>(); //возврат прихода по безналу
		Map<String, Long> depSumsOutflow = new HashMap<String, Long>(); //расход
		Map<String, Long> depSumsOutflowReturn = new HashMap<String, Long>(); //возврат расхода
		Map<String, Long> depSumsOutflowCashless = new HashMap<String, Long>(); //расход по безналу
		Map<String, Long> depSumsOutflowReturnCashless = new HashMap<String, Long>(); //возврат расхода по безналу
		
		// Collected so setZeroValueIfNull can give a department seen in any category a 0 in all
		// eight maps.
		List<Map<String, Long>> allMaps = new ArrayList<Map<String, Long>>();
		allMaps.add(depSumsInflow);
		allMaps.add(depSumsInflowReturn);
		allMaps.add(depSumsInflowCashless);
		allMaps.add(depSumsInflowReturnCashless);
		allMaps.add(depSumsOutflow);
		allMaps.add(depSumsOutflowReturn);
		allMaps.add(depSumsOutflowCashless);
		allMaps.add(depSumsOutflowReturnCashless);
	
		for (PurchaseEntity purchase : purchases) {
			if (purchase.getCheckStatus() == CheckStatus.Registered) {			
				if (purchase.getPurchaseType() == PurchaseType.INFLOW) {
					if (purchase.isRefund()) {
						addPurchaseToDepartReport(purchase, depSumsInflowReturn, depSumsInflowReturnCashless);
					} else {
						addPurchaseToDepartReport(purchase, depSumsInflow, depSumsInflowCashless);
					}
				}	else if (purchase.getPurchaseType() == PurchaseType.OUTFLOW) {
					if (purchase.isRefund()) {
						addPurchaseToDepartReport(purchase, depSumsOutflowReturn, depSumsOutflowReturnCashless);
					} else {
						addPurchaseToDepartReport(purchase, depSumsOutflow, depSumsOutflowCashless);
					}
				}
			}
		}
		//для каждого встреченного отдела проставляем 0 в тех категориях, где по нему ничего нет
		for (Entry<String, Long> entry : depSumsInflow.entrySet()) {
			entry.setValue(entry.getValue());
			setZeroValueIfNull(allMaps, entry.getKey());
		}
		for (Entry<String, Long> entry : depSumsInflowReturn.entrySet()) {
			entry.setValue(entry.getValue());
			setZeroValueIfNull(allMaps, entry.getKey());
		}
		for (Entry<String, Long> entry : depSumsOutflow.entrySet()) {
			entry.setValue(entry.getValue());
			setZeroValueIfNull(allMaps, entry.getKey());
		}
		for (Entry<String, Long> entry : depSumsOutflowReturn.entrySet()) {
			entry.setValue(entry.getValue());
			setZeroValueIfNull(allMaps, entry.getKey());
		}
		DepartReport report = new DepartReport();
		report.setCashNumber(shift.getCashNum());
		report.setShiftNum(shift.getNumShift());
		// After zero-filling, depSumsInflow holds every department seen in any category, so each
		// department gets one record and no get returns null. The cash part is the total minus the
		// cashless part; for example, 1000 total with 400 cashless gives 600 cash.
		for (Entry<String, Long> entry : depSumsInflow.entrySet()) {
			report.addRecords(new DepartReportRecord(entry.getKey(),
					entry.getValue() - depSumsInflowCashless.get(entry.getKey()),
					depSumsInflowCashless.get(entry.getKey()),
					depSumsInflowReturn.get(entry.getKey()) - depSumsInflowReturnCashless.get(entry.getKey()),
					depSumsInflowReturnCashless.get(entry.getKey()),
					depSumsOutflow.get(entry.getKey()) - depSumsOutflowCashless.get(entry.getKey()),
					depSumsOutflowCashless.get(entry.getKey()),
					depSumsOutflowReturn.get(entry.getKey()) - depSumsOutflowReturnCashless.get(entry.getKey()),
					depSumsOutflowReturnCashless.get(entry.getKey())));
		}
		return report;
	}

	
	/**
	 * Fills only missing keys, so sums already collected are left as they are.
	 */
	private void setZeroValueIfNull(List<Map<String, Long>> maps, String key) {
		for (Map<String, Long> map : maps) {
			map.putIfAbsent(key, 0L);
		}
	}
		
	/**
	 * Adds value to the key's running sum, or stores it as the first value.
	 */
	private void addValueToMap(Map<String, Long> map, String key, Long value) {
		if (map.containsKey(key)) {
			map.put(key, map.get(key) + value);
		} else {
			map.put(key, value);
		}
	}
	
	/**
	 * The check's cashless amount is the sum of sumPay over non-cash payments, without subtracting
	 * change. That amount is split over the positions in proportion to each position's sum and the
	 * check total checkSumEnd. Each position's full sum goes to mapSums under its department.
	 */
	private void addPurchaseToDepartReport(PurchaseEntity purchase, Map<String, Long> mapSums, Map<String, Long> mapSumsCashless) {
		Long checkSumTotal = purchase.getCheckSumEnd();
		Long checkSumCashless = 0l;
		for (PaymentEntity payment : purchase.getPayments()) {
			if (!(payment instanceof CashPaymentEntity)) {
				checkSumCashless += payment.getSumPay();
			}
		}
		// сумма по безналу распределяется по позициям пропорционально их сумме с округлением
		
		Long checkSumCashlessBalance = checkSumCashless;
		for (PositionEntity position : purchase.getPositions()) {
			//позиции без группы относим в отдел по умолчанию
			String depNum = (String) ObjectUtils.defaultIfNull(position.getRootGroupName(), V.L("Departs.DefaultName"));
			Long positionSum = position.getSum(); 
			addValueToMap(mapSums, depNum, positionSum);
			
			//вычисляем сумму позиции по безналу, но если продали на 0 сумму, то деления на 0 не будет 
			Long posSumCashless = checkSumTotal != null && checkSumTotal!=0 ? CurrencyUtil.round((1.0*checkSumCashless*positionSum)/checkSumTotal).longValue() : 0L; 
			
			addValueToMap(mapSumsCashless, depNum, posSumCashless);
			checkSumCashlessBalance -= posSumCashless; //какой остаток будет после округления (чтобы всё сошлось)
		}
		//остаток от округления относим в первый отдел
		if (checkSumCashlessBalance != 0) {
			// The leftover goes to whichever key the map's iterator yields first. That key is not
			// necessarily this check's department, since the map also holds departments from
			// earlier checks.
			addValueToMap(mapSumsCashless, mapSumsCashless.keySet().iterator().next(), checkSumCashlessBalance);
		}
	}
}
