package ru.vallera.pos.check;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * One goods line of the goods report, made from a row (cashier, product name, measure code,
 * quantity in thousandths, precision) of the sales view.
 */
public class GoodsReportCashierData implements GoodsReportRecord {

	private final String goodsName;
	private final String measure;
	private final BigDecimal amount;

	public GoodsReportCashierData(Object[] row) {
		this.goodsName = (String) row[1];
		this.measure = (String) row[2];
		this.amount = new BigDecimal(row[3].toString()).movePointLeft(3);
	}

	public String getGoodsName() {
		return goodsName;
	}

	@Override
	public String getGoodName() {
		return goodsName;
	}

	@Override
	public String getMeasure() {
		return measure;
	}

	@Override
	public String getGoodAmount() {
		return amount.stripTrailingZeros().toPlainString();
	}

	/**
	 * The quantity without trailing zeros, followed by the measure code when there is one: "1.5 кг".
	 */
	public String getAmountString() {
		String result = amount.stripTrailingZeros().toPlainString();
		return StringUtils.isBlank(measure) ? result : result + " " + measure;
	}
}
