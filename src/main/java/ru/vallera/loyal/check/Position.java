package ru.vallera.loyal.check;

import java.io.Serializable;
import java.util.ArrayList;

import ru.vallera.loyal.check.discount.DiscountBatchEntity;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.model.LoyMetrics;
import ru.vallera.loyal.product.LoyalProductEntity;
import ru.vallera.pos.currency.CurrencyHandler;

/**
 * A position of the purchase as the loyalty calculation sees it. cost is the unit price, count the
 * quantity in thousandths, sum the position sum after discounts (kopecks).
 */
public class Position implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long number;
	/** id of the position this one was split off from */
	private Long parentId;
	private LoyalProductEntity goods;
	private String goodsItem;
	private long cost;
	private long originalCost;
	private long count;
	private long sum;
	private long discountValue;
	private boolean discountable = true;
	private DiscountBatchEntity discountBatch;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getNumber() {
		return number;
	}

	public void setNumber(Long number) {
		this.number = number;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public LoyalProductEntity getGoods() {
		return goods;
	}

	public void setGoods(LoyalProductEntity goods) {
		this.goods = goods;
	}

	public String getGoodsItem() {
		return goodsItem;
	}

	public void setGoodsItem(String goodsItem) {
		this.goodsItem = goodsItem;
	}

	public long getCost() {
		return cost;
	}

	public void setCost(long cost) {
		this.cost = cost;
	}

	public long getOriginalCost() {
		return originalCost;
	}

	public void setOriginalCost(long originalCost) {
		this.originalCost = originalCost;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getSum() {
		return sum;
	}

	public void setSum(long sum) {
		this.sum = sum;
	}

	public long getDiscountValue() {
		return discountValue;
	}

	public void setDiscountValue(long discountValue) {
		this.discountValue = discountValue;
	}

	public boolean isDiscountable() {
		return discountable;
	}

	public void setDiscountable(boolean discountable) {
		this.discountable = discountable;
	}

	public DiscountBatchEntity getDiscountBatch() {
		return discountBatch;
	}

	public void setDiscountBatch(DiscountBatchEntity discountBatch) {
		this.discountBatch = discountBatch;
	}

	/**
	 * Sum of the position before rounding: cost x count less the discount.
	 */
	public double getExactSum() {
		return 1.0 * cost * count / LoyMetrics.COUNT_PRECISION - discountValue;
	}

	/**
	 * Unit price after the discounts.
	 */
	public long getEndPrice(CurrencyHandler currencyHandler) {
		return count == 0 ? cost : currencyHandler.roundEndPriceForSale(sum, count);
	}

	public void addPositionDiscount(DiscountPositionEntity discount) {
		if (discountBatch == null) {
			discountBatch = new DiscountBatchEntity();
		}
		discount.setDiscountBatch(discountBatch);
		discountBatch.getDiscounts().add(discount);
	}

	/**
	 * @param copy add a copy of the discount, leaving the given one with its batch
	 */
	public void addPositionDiscount(DiscountPositionEntity discount, boolean copy) {
		addPositionDiscount(copy ? discount.cloneLight() : discount);
	}

	/**
	 * A copy of the position with copies of its discounts.
	 */
	public Position cloneWithDisc() {
		try {
			Position result = (Position) super.clone();
			if (discountBatch != null) {
				result.discountBatch = new DiscountBatchEntity();
				result.discountBatch.setDiscountValue(discountBatch.getDiscountValue());
				result.discountBatch.setDiscounts(new ArrayList<>());
				for (DiscountPositionEntity discount : discountBatch.getDiscounts()) {
					result.addPositionDiscount(discount, true);
				}
			}
			return result;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "Position[id=" + id + ", number=" + number + ", item=" + goodsItem + ", cost=" + cost + ", count=" + count
				+ ", sum=" + sum + ", discount=" + discountValue + (discountBatch == null ? "" : ", " + discountBatch) + "]";
	}
}
