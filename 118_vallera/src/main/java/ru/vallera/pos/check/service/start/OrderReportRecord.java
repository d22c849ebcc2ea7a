/*
 * Pairs a purchase to add with an optional purchase to subtract, and derives the values for one
 * order report row from the pair. A record with no subtract purchase is an addition. Its getters
 * then read the add purchase, and the subtract-side shift and fiscal numbers return null. A record
 * with a subtract purchase takes its date, shift and status from that purchase.
 */
package ru.vallera.pos.check.service.start;

import java.util.Date;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.PurchaseCardsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;

public class OrderReportRecord {

	@NotNull
	private final PurchaseEntity purchaseEntityToAdd;
	@Nullable
	private PurchaseEntity purchaseEntityToSubtract;
	private boolean needToAdd;

	private OrderReportRecord(@NotNull PurchaseEntity purchaseEntityToAdd) {
		this.purchaseEntityToAdd = purchaseEntityToAdd;
	}

	public static OrderReportRecord parse(PurchaseEntity purchaseEntityToAdd, PurchaseEntity purchaseEntityToSubtract) {
		OrderReportRecord orderReportRecord = new OrderReportRecord(purchaseEntityToAdd);
		orderReportRecord.purchaseEntityToSubtract = purchaseEntityToSubtract;
		// The only place needToAdd is set: it is true exactly when there is no subtract purchase.
		orderReportRecord.needToAdd = purchaseEntityToSubtract == null;
		return orderReportRecord;
	}

	@NotNull
	public PurchaseEntity getPurchaseEntityToAdd() {
		return purchaseEntityToAdd;
	}

	public boolean isNeedToAdd() {
		return needToAdd;
	}

	public Date getDate() {
		// An addition uses the add purchase's creation date, and a subtraction uses the subtract
		// purchase's date.
		return needToAdd ? purchaseEntityToAdd.getDateCreate() : Optional.ofNullable(purchaseEntityToSubtract).map(DocumentEntity::getDateCreate).orElse(null);
	}

	public Long getShiftNumberToAdd() {
		return purchaseEntityToAdd.getShift().getNumShift();
	}

	public String getFnNumberToAdd() {
		return purchaseEntityToAdd.getShift().getEklzNum();
	}

	public Long getShiftNumberToSubtract() {
		// Null for additions, so the closing shift and fiscal number columns stay empty.
		return !needToAdd && purchaseEntityToSubtract != null ? purchaseEntityToSubtract.getShift().getNumShift() : null;
	}

	public String getFnNumberToSubtract() {
		return !needToAdd && purchaseEntityToSubtract != null ? purchaseEntityToSubtract.getShift().getEklzNum() : null;
	}

	public Long getNumber() {
		return purchaseEntityToAdd.getNumber();
	}

	public String getNumberComment() {
		return purchaseEntityToAdd.getExtData(PurchaseExtDataKey.DEFER_COMMENT);
	}

	/**
	 * Checks run in priority order: registered or deleted on the subtract purchase first, then
	 * deferred or deleted on the add purchase. When none match the result is null.
	 */
	public String getStatus() {
		if (needToAdd) {
			return "Оформлен";
		}
		if (purchaseEntityToSubtract != null && purchaseEntityToSubtract.getCheckStatus().isRegistered()) {
			return "Заказ зарегистрирован в ККТ";
		}
		if (purchaseEntityToSubtract != null && purchaseEntityToSubtract.getCheckStatus().isDeleted()) {
			return "Заказ удален";
		}
		if (purchaseEntityToAdd.getCheckStatus().isDeferred()) {
			return "Заказ изменен";
		}
		if (purchaseEntityToAdd.getCheckStatus().isDeleted()) {
			return "Заказ удален";
		}
		return null;
	}

	public String getCardNumber() {
		// Takes the first card's number, or an empty string when the purchase has no cards.
		return purchaseEntityToAdd.getCards().stream().findFirst().map(PurchaseCardsEntity::getNumber).orElse("");
	}

}
