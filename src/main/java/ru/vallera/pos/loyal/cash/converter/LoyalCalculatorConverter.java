/*
 * Builds a loyalty-calculation Purchase from a cash check. It copies the header, then each
 * position with its price, quantity and sum, collects the guids of manual actions from the
 * positions and from the check, and adds the customer and cards. The catalog products of all items
 * are fetched first in one batch by getGoods. Positions whose item the catalog lacks get a minimal
 * product built from the position itself. Each card's applicable categories come from the cards
 * service.
 */
package ru.vallera.pos.loyal.cash.converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.vallera.loyal.check.CardInfo;
import ru.vallera.loyal.check.Customer;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.product.LoyalProductEntity;
import ru.vallera.pos.cards.CardsService;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductType;
import ru.vallera.pos.check.ManualAdvertisingActionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseCardsEntity;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.dependencies.VikiBundleManager;

/**
 * Turns the cash's check into the purchase of the loyalty calculation.
 */
public class LoyalCalculatorConverter {

	/**
	 * Only static methods; no instances.
	 */
	private LoyalCalculatorConverter() {
	}

	public static Purchase convertPurchase(PurchaseEntity entity, TechProcessInterface techProcess, CardsService cards) {
		Purchase purchase = new Purchase();
		purchase.setId(entity.getId());
		purchase.setNumber(entity.getNumber());
		// A check without a creation date is stamped with the current time.
		purchase.setDateCreate(entity.getDateCreate() == null ? new Date() : entity.getDateCreate());
		// true marks a sale, false a refund.
		purchase.setOperationType(!entity.isRefund());
		Map<String, LoyalProductEntity> goods = getGoods(entity);
		long checkSum = 0L;
		for (PositionEntity positionEntity : entity.getPositions()) {
			Position position = new Position();
			// A position not yet stored has no id, so its number stands in as the id.
			position.setId(positionEntity.getId() != null ? positionEntity.getId() : positionEntity.getNumber());
			position.setNumber(positionEntity.getNumber());
			position.setGoodsItem(positionEntity.getItem());
			// A null price or quantity counts as 0, which makes the position sum 0.
			long cost = positionEntity.getPriceStart() == null ? 0L : positionEntity.getPriceStart();
			long count = positionEntity.getQnty() == null ? 0L : positionEntity.getQnty();
			position.setCost(cost);
			position.setOriginalCost(cost);
			position.setCount(count);
			position.setSum(CurrencyUtil.getCurrencyHandler().getPositionSum(cost, count));
			// Only an explicit FALSE turns discounts off; null leaves the position discountable.
			position.setDiscountable(!Boolean.FALSE.equals(positionEntity.getCalculateDiscount()));
			LoyalProductEntity product = goods.get(positionEntity.getItem());
			if (product == null) {
				product = new LoyalProductEntity();
				product.setMarkingOfTheGood(positionEntity.getItem());
				product.setPrecision(positionEntity.getPrecision());
			}
			// When the position's product carries the discount flag, a new ProductType holding
			// just that flag replaces the product's type, overriding whatever the catalog gave.
			if (positionEntity.getProduct() != null && positionEntity.getProduct().getIsDiscountApplicable() != null) {
				ProductType type = new ProductType();
				type.setIsDiscountApplicable(positionEntity.getProduct().getIsDiscountApplicable());
				product.setProductType(type);
			}
			position.setGoods(product);
			// The check sum is the sum of the position sums before any discount, e.g. positions of
			// 100 and 250 give 350.
			checkSum += position.getSum();
			purchase.getPositions().add(position);
			// Manual actions of positions and of the whole check go into the same guid collection
			// of the purchase.
			if (positionEntity.getManualAdvertisingActions() != null) {
				for (ManualAdvertisingActionEntity action : positionEntity.getManualAdvertisingActions()) {
					purchase.getManualActionGuids().add(action.getActionGuid());
				}
			}
		}
		purchase.setCheckSum(checkSum);
		if (entity.getManualAdvertisingActions() != null) {
			for (ManualAdvertisingActionEntity action : entity.getManualAdvertisingActions()) {
				purchase.getManualActionGuids().add(action.getActionGuid());
			}
		}
		PurchaseCustomerEntity customerEntity = entity.getCustomer();
		if (customerEntity != null) {
			Customer customer = new Customer();
			customer.setLoyal(customerEntity.isLoyal());
			customer.setDiscount(customerEntity.getDiscount());
			customer.setDiscountType(customerEntity.getDiscountType());
			purchase.setCustomer(customer);
		}
		if (entity.getCards() != null) {
			for (PurchaseCardsEntity card : entity.getCards()) {
				CardInfo cardInfo = new CardInfo();
				cardInfo.setCardNumber(card.getNumber());
				// The categories are copied into a new list for each card.
				cardInfo.setApplicableCategories(new ArrayList<>(cards.getApplicableCategories(card.getNumber())));
				purchase.getCardsInfo().add(cardInfo);
			}
		}
		return purchase;
	}

	/**
	 * Groups and sale restrictions of the check's goods from the catalog.
	 */
	private static Map<String, LoyalProductEntity> getGoods(PurchaseEntity entity) {
		Map<String, LoyalProductEntity> result = new HashMap<>();
		List<String> items = new ArrayList<>();
		for (PositionEntity position : entity.getPositions()) {
			items.add(position.getItem());
		}
		// Without a catalog service bean the map stays empty, and every position gets the minimal
		// product. If the catalog returns several products with the same marking, the last one
		// wins.
		VikiBundleManager.getBeanOptional(CatalogService.class).ifPresent(catalog -> {
			for (LoyalProductEntity product : catalog.getLoyalProductsBatchByItems(items)) {
				result.put(product.getMarkingOfTheGood(), product);
			}
		});
		return result;
	}
}
