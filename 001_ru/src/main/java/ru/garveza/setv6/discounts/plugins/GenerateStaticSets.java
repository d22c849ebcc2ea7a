/*
 * Builds sets through SetMath.getSets, with optional fair-set handling read from the session's
 * loyalty properties. With fair sets on, rows equal except for count and discount value are merged
 * into one row whose count is their sum. SetMath then works on the merged rows, and the matched
 * units are spread back over the original rows. Rows without a discount, then those with the
 * lowest value, take the dearest positions first. A failure to read the property is logged and
 * fair sets stay off.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Position;

public class GenerateStaticSets implements GenerateSetsStrategy {

	private static final Logger log = LoggerFactory.getLogger(GenerateStaticSets.class);

	private static Comparator<Position> CHEAPER_DOWN_COMPARATOR = (o1, o2) -> Long.compare(o2.getCost(), o1.getCost());

	/**
	 * Rows without a discount come first, then rows with a null value, then rows in ascending
	 * value.
	 */
	private static Comparator<Row> DISCOUNTS_ASCENDING_COMPARATOR = (o1, o2) -> {
		if (o1.isWithoutDiscount()) {
			return -1;
		} else if (o2.isWithoutDiscount()) {
			return 1;
		} else if (o1.getValue() == null) {
			return -1;
		} else if (o2.getValue() == null) {
			return 1;
		} else {
			return Long.compare(o1.getValue(), o2.getValue());
		}
	};

	@Override
	public Map<Row, Map<Position, Long>> getSets(CalculateSession session, List<Row> rows, List<Position> positions,
			Long maxSetAmount, Map<String, Long> usedByAnotherSets) {
		boolean fairSets = false;
		try {
			// Any throwable along this call chain is caught, so the property lookup can never stop
			// set building.
			fairSets = session.getLoyTechProcess().getLoyaltyProperties().isFairSets();
		} catch (Throwable t) {
			log.error("failed to get \"fair sets\" property value!", t);
		}
		Collection<Row> mergedRows = rows;
		Map<Row, List<Row>> mergedRowsAsMap = Collections.emptyMap();
		if (fairSets) {
			mergedRowsAsMap = mergeRows(rows);
			mergedRows = mergedRowsAsMap.keySet();
		}
		Map<Row, Map<Position, Long>> interimResult = SetMath.getSets(mergedRows, positions, maxSetAmount, usedByAnotherSets);
		return fairSets ? postDiscountsDistribution(interimResult, mergedRowsAsMap) : interimResult;
	}

	private static Map<Row, Map<Position, Long>> postDiscountsDistribution(
			Map<Row, Map<Position, Long>> interimResult, Map<Row, List<Row>> mergedRowsAsMap) {
		// A null result from SetMath passes through unchanged.
		if (interimResult == null) {
			return null;
		}
		Map<Row, Map<Position, Long>> result = new HashMap<>();
		for (Map.Entry<Row, Map<Position, Long>> rowEntry : interimResult.entrySet()) {
			// Each merged key maps to the original rows it stands for; a single row simply
			// receives the positions under its own original object.
			List<Row> rows = mergedRowsAsMap.get(rowEntry.getKey());
			if (rows.size() > 1) {
				Map<Position, Long> positionsToDistribute = new HashMap<>(rowEntry.getValue());
				List<Position> positions = new ArrayList<>(positionsToDistribute.keySet());
				rows.sort(DISCOUNTS_ASCENDING_COMPARATOR);
				positions.sort(CHEAPER_DOWN_COMPARATOR);
				Map<Row, Map<Position, Long>> tempResult = new HashMap<>();
				// Passes over the rows repeat until every unit is placed, each row taking up to
				// its count per pass. Example: rows of 1000 and 2000 with positions A 2000 and B
				// 1000, A the dearer: the first row takes 1000 of A, and the second takes 1000 of
				// A and 1000 of B.
				while (!positionsToDistribute.isEmpty()) {
					for (Row r: rows) {
						long count = r.getCount();
						for (Iterator<Position> it = positions.iterator(); it.hasNext();) {
							Position pos = it.next();
							long posToDistribute = positionsToDistribute.get(pos);
							long toUse;
							if (posToDistribute > count) {
								toUse = count;
								positionsToDistribute.put(pos, posToDistribute - count);
							} else {
								toUse = posToDistribute;
								positionsToDistribute.remove(pos);
								// A position whose units run out is dropped from the iteration
								// list, so later rows skip it.
								it.remove();
							}
							count = count - toUse;
							// merge adds to the units already held when a row gets the same
							// position again in a later pass.
							tempResult.computeIfAbsent(r, k -> new HashMap<>()).merge(pos, toUse,
									Long::sum);
							if (count <= 0) {
								break;
							}
						}
					}
				}
				result.putAll(tempResult);
			} else {
				result.put(rows.get(0), rowEntry.getValue());
			}
		}
		return result;
	}

	/**
	 * Groups rows with equalsSaveForCountAndDiscountValue; each group is keyed by a clone of its
	 * first row, and the list keeps the original rows in input order.
	 */
	private static Map<Row, List<Row>> mergeRows(List<Row> rows) {
		Map<Row, List<Row>> draftResult = new HashMap<>();
		if (rows == null) {
			return draftResult;
		}
		for (Row row : rows) {
			boolean merged = false;
			for (Map.Entry<Row, List<Row>> rowEntry : draftResult.entrySet()) {
				if (rowEntry.getKey().equalsSaveForCountAndDiscountValue(row)) {
					rowEntry.getValue().add(row);
					merged = true;
					break;
				}
			}
			if (!merged) {
				draftResult.put(row.clone(), new LinkedList<>(Collections.singletonList(row)));
			}
		}
		Map<Row, List<Row>> result = new HashMap<>();
		for (Map.Entry<Row, List<Row>> rowEntry: draftResult.entrySet()) {
			// Counts are summed on a new clone and put into a new map, for example 1000 plus 2000
			// gives 3000, so no key is changed while it sits in a HashMap.
			Row key = rowEntry.getKey().clone();
			key.setCount(0L);
			for (Row r: rowEntry.getValue()) {
				key.setCount(key.getCount() + r.getCount());
			}
			result.put(key, rowEntry.getValue());
		}
		return result;
	}

}
