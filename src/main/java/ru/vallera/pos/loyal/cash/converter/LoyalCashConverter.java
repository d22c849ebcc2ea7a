package ru.vallera.pos.loyal.cash.converter;

import java.util.HashMap;
import java.util.Map;

import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.currency.CurrencyHandler;

/**
 * Writes the calculated discounts back onto the cash's check.
 */
public class LoyalCashConverter {

	private LoyalCashConverter() {
	}

	/**
	 * Each position of the check gets the discount (and sum) of the calculated positions of its
	 * number (a position split by the calculation counts as one); the check gets the total.
	 */
	public static void applyPurchaseDiscount(PurchaseEntity original, Purchase calculated, CurrencyHandler currencyHandler) {
		Map<Long, Long> discounts = new HashMap<>();
		for (Position position : calculated.getPositions()) {
			discounts.merge(position.getNumber(), position.getDiscountValue(), Long::sum);
		}
		long total = 0L;
		for (PositionEntity position : original.getPositions()) {
			long discount = discounts.getOrDefault(position.getNumber(), 0L);
			long price = position.getPriceStart() == null ? 0L : position.getPriceStart();
			long count = position.getQnty() == null ? 0L : position.getQnty();
			long sum = currencyHandler.getPositionSum(price, count) - discount;
			position.setSumDiscount(discount);
			position.setSum(sum);
			position.setPriceEnd(count == 0 ? price : currencyHandler.roundEndPriceForSale(sum, count));
			total += discount;
		}
		original.setDiscountValueTotal(total);
	}
}
