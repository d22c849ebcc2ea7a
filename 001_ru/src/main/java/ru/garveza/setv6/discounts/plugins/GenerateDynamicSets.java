/*
 * Builds sets from exactly two conditions: a donor condition without a percent and a recipient
 * condition with one. Positions are sorted dearest first, and for each unit of a donor position
 * the first later position passing the recipient check is paired with it. itemsCounts keeps the
 * units not yet used, and this state lives in the instance across all work it does, so a unit is
 * never used by two pairs. Each pair adds one unit under the donor row and one under the recipient
 * row in the result.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.model.LoyMetrics;

public class GenerateDynamicSets implements GenerateSetsStrategy {

	private static final Logger log = LoggerFactory.getLogger(GenerateDynamicSets.class);

	/**
	 * Swapping the arguments to Long.compare gives descending cost order.
	 */
	private static final Comparator<Position> BY_PRICE_COMPARATOR = (o1, o2) -> Long.compare(o2.getCost(), o1.getCost());

	/**
	 * Units left per position, filled lazily from the position count and lowered by one unit per
	 * use.
	 */
	private Map<Position, Long> itemsCounts = new HashMap<>();

	/**
	 * Adds a cost limit on top of the wrapped condition's own check, based on the donor's cost and
	 * this row's percent.
	 */
	private static class RecipientRow extends Row {
		private static final long serialVersionUID = 1L;
		private Position donor;
		private Row originalRow;

		@Override
		public boolean isValidPosition(Position position) {
			if (originalRow.isValidPosition(position)) {
				// Example: donor cost 40000 and percent 5000 give a limit of 20000, so cost 19999
				// passes and 20000 fails; multiplying before dividing keeps integer rounding to
				// one step.
				return position.getCost() < (donor.getCost() * (this.getPercent()) / 10000);
			} else {
				return false;
			}
		}

		RecipientRow(Position donor, Integer percent, Row originalRow) {
			this.donor = donor;
			this.setPercent(percent);
			this.originalRow = originalRow;
		}
	}

	@Override
	public Map<Row, Map<Position, Long>> getSets(CalculateSession session, List<Row> rows, List<Position> positions,
			Long maxSetAmount, Map<String, Long> usedByAnotherSets) {
		// Returns null, not an empty map, when the rows are not exactly two or a role cannot be
		// found.
		if (rows.size() != 2) {
			log.error("Wrong conditions count.");
			return null;
		}
		Map<Row, Map<Position, Long>> sets = new HashMap<>();
		Row donorCondition = getDonorCondition(rows);
		Row recipientCondition = getRecipientCondition(rows);
		if (donorCondition == null || recipientCondition == null) {
			return null;
		}
		// Sorts the caller's list in place, so recipients are sought only after the donor, among
		// positions costing no more.
		positions.sort(BY_PRICE_COMPARATOR);
		for (int i = 0; i < positions.size(); i++) {
			Position position = positions.get(i);
			if (checkPositionForCondition(donorCondition, position)) {
				// The unused count is read once; the loop steps by LoyMetrics.COUNT_PRECISION even
				// when no recipient is found, so each unit gets one search.
				long itemCount = getNotUsedItemCount(position);
				long p = 0L;
				while (p < itemCount) {
					for (int j = i + 1; j < positions.size(); j++) {
						// A fresh wrapper carries this donor's cost into the recipient check.
						RecipientRow recipientRow = new RecipientRow(position, recipientCondition.getPercent(),
								recipientCondition);
						if (checkPositionForCondition(recipientRow, positions.get(j))) {
							addToSets(sets, donorCondition, position, recipientCondition, positions.get(j));
							// The first hit is the dearest qualifying recipient, since the list is
							// sorted by cost.
							break;
						}
					}
					p = p + LoyMetrics.COUNT_PRECISION;
				}
			}
		}
		return sets;
	}

	private void addToSets(Map<Row, Map<Position, Long>> sets,
			Row donorCondition, Position donorPosition,
			Row recipientCondition, Position recipientPosition) {
		addToSets(sets, donorCondition, donorPosition);
		addToSets(sets, recipientCondition, recipientPosition);
	}

	private void addToSets(Map<Row, Map<Position, Long>> sets,
			Row condition, Position position) {
		// The id is set on the caller's condition before the lookup and again on the stored clone,
		// so the map key is a separate copy holding this position's id while the caller's object
		// is reused.
		condition.setId(position.getId());
		Map<Position, Long> positionLongMap = sets.get(condition);
		if (positionLongMap == null) {
			positionLongMap = new HashMap<>();
			condition = condition.clone();
			condition.setId(position.getId());
			sets.put(condition, positionLongMap);
		}
		// One unit is added to the set and removed from the unused pool.
		positionLongMap.merge(position, LoyMetrics.COUNT_PRECISION, Long::sum);
		decrementItemCount(position);
	}

	private Row getRecipientCondition(List<Row> rows) {
		for (Row r : rows) {
			if (r.getPercent() != null) {
				return r;
			}
		}
		log.error("Recipient condition with percent field not found.");
		return null;
	}

	private Row getDonorCondition(List<Row> rows) {
		for (Row r : rows) {
			if (r.getPercent() == null) {
				return r;
			}
		}
		log.error("Donor condition without percent field not found.");
		return null;
	}

	/**
	 * A position qualifies only while at least one unused unit remains.
	 */
	private boolean checkPositionForCondition(Row condition, Position position) {
		return getNotUsedItemCount(position) >= LoyMetrics.COUNT_PRECISION &&
				condition.isValidPosition(position);
	}

	private long getNotUsedItemCount(Position position) {
		return itemsCounts.computeIfAbsent(position, k -> position.getCount());
	}

	private void decrementItemCount(Position position) {
		// getOrDefault covers a position never read before by starting from its full count.
		itemsCounts.put(position, itemsCounts.getOrDefault(position, position.getCount()) - LoyMetrics.COUNT_PRECISION);
	}

}
