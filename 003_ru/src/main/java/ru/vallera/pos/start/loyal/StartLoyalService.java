/*
 * Declares the loyalty operations on a purchase: applying, confirming and cancelling discounts,
 * reporting them, and keeping the stored discount and manual actions, plus a rounding value with a
 * setter and getter. Actions arrive as StartDiscountActionVO objects and are removed by guid, by
 * guid range, or in groups by origin.
 */
package ru.vallera.pos.start.loyal;

import java.util.List;
import java.util.Set;

import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.pos.check.ManualAdvertisingActionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscountsReport;

public interface StartLoyalService {

	void doDiscount(PurchaseEntity purchase);

	void confirmDiscount(PurchaseEntity purchase);

	List<AdvertisingActionEntity> getAllActionsWithoutManual();

	void cancelDiscount(PurchaseEntity purchase);

	DiscountsReport getDiscountsReport(PurchaseEntity purchase);

	LoyTransactionEntity getLoyTransactionEntity(PurchaseEntity purchase);

	List<ManualAdvertisingActionEntity> getManualAction();

	DiscountsReport getDiscountReports(PurchaseEntity purchase);

	void saveDiscountAction(StartDiscountActionVO action);

	void saveDiscountActions(Set<StartDiscountActionVO> actions);

	void deleteAllManualActions1S();

	void deleteAllAutoActions1S();

	void deleteAllKabinetActions();

	void deleteActionByGuid(String guid);

	/**
	 * The bounds here are long numbers, while deleteActionByGuid and StartDiscountActionVO carry
	 * the guid as a String.
	 */
	void deleteActionByGuidRange(long guidBegin, long guidEnd);

	/**
	 * Records the discount an external loyalty system gave the check.
	 */
	void applyExternalDiscount(PurchaseEntity purchase);

	DiscountsReport getDiscountsReportForPurchase(PurchaseEntity purchase);

	void setRounding(Long rounding);

	Long getRounding();

	List<ManualAction> getManualActions();

	List<ManualAction> getPurchaseManualActions();

	List<ManualAction> getPositionManualActions();

	void doDiscountForFullRefund(PurchaseEntity purchase);
}
