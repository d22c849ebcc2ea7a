/*
 * Builds the fiscal printer's goods lines from a purchase, copying each position's number, name,
 * quantity, tax, prices, sums, codes and flags into one Goods object. Optional parts, the insert
 * type, measure and payment agent, are set only when the position has them. The agent is looked up
 * by id in the current PaymentAgentsSettings.
 */
package ru.vallera.pos.utils;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Goods;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;

/**
 * Turns the positions of a purchase into the goods lines of a fiscal receipt.
 */
public final class GoodsUtils {

	private GoodsUtils() {
	}

	/**
	 * One goods line per position, deleted positions included and marked; sums are in kopecks.
	 */
	public static List<Goods> initGoods(PurchaseEntity purchase) {
		List<Goods> result = new ArrayList<>();
		// A purchase without a positions list gives an empty list, not null.
		if (purchase.getPositions() == null) {
			return result;
		}
		for (PositionEntity position : purchase.getPositions()) {
			Goods goods = new Goods()
				.setPositionNum(position.getNumber())
				.setName(position.getName())
				.setQuant(position.getQnty())
				.setPrecision(position.getPrecision())
				.setTax(position.getTax())
				.setStartPricePerUnit(position.getPriceStart())
				.setEndPricePerUnit(position.getPriceEnd())
				.setEndPositionPrice(position.getSum())
				.setExcise(position.getExciseBarcode())
				.setGoodsAttribute(position.getGoodsAttribute());
			goods.setItem(position.getItem());
			goods.setBarcode(position.getBarCode());
			// The start sum is computed by the position itself rather than read from a stored
			// field.
			goods.setStartPositionPrice(position.calculateStartPositionSum());
			goods.setSumDiscount(position.getSumDiscount());
			goods.setDeleted(position.getDeleted());
			// Insert type and measure are optional; a position without them leaves those Goods
			// fields unset.
			if (position.getInsertType() != null) {
				goods.setInsertType(position.getInsertType().getSymbol());
			}
			if (position.getMeasure() != null) {
				goods.setMeasureCode(position.getMeasure().getCode());
			}
			if (position.getAgentId() != null) {
				// The settings are fetched for each position with an agent id, so the agent
				// reflects the settings at the moment of conversion.
				Agent agent = SettingsManager.getSettings(PaymentAgentsSettings.class).getAgentById(position.getAgentId());
				goods.setPaymentAgent(agent);
			}
			result.add(goods);
		}
		return result;
	}
}
