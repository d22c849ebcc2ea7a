package ru.vallera.pos.loyal;

import ru.vallera.pos.check.ManualPositionAdvertisingActionEntity;

/**
 * Listens to the manual discounts the cashier applies.
 */
public interface DiscountOperationsListener {

	void eventManualPositionDiscount(ManualPositionAdvertisingActionEntity action);
}
