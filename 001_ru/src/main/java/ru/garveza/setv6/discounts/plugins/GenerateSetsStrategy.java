/*
 * Contract turning condition rows and purchase positions into a map from each row to its
 * per-position counts.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.List;
import java.util.Map;

import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Position;

public interface GenerateSetsStrategy {

	Map<Row, Map<Position, Long>> getSets(CalculateSession session, List<Row> rows, List<Position> positions,
			Long maxSetAmount, Map<String, Long> alienUsedByOtherPluginsCounts);
}
