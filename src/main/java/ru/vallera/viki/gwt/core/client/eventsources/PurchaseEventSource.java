/*
 * The insert, delete and update calls take the same values that PositionInsertTask,
 * PositionDeleteTask and PositionUpdateTask carry, passed here as plain arguments.
 */
package ru.vallera.viki.gwt.core.client.eventsources;

import java.util.List;
import ru.vallera.viki.gwt.core.client.dto.Position;
import ru.vallera.viki.gwt.core.client.tasks.PurchaseInitTask;

/**
 * What the purchase sends to the browser.
 */
public interface PurchaseEventSource extends EventSource {

	void doInsertPosition(Position position, boolean moveToEnd);

	void doDeletePosition(Long positionId);

	void doInitPurchase(PurchaseInitTask task);

	void doPurchaseComplete();

	void doUpdatePositions(List<Position> positions);
}
