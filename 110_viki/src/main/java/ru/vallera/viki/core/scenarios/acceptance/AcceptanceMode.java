/*
 * Generic acceptance mode over a document type T that adds refresh, EGAIS-event and resume
 * handling; implementers supply the place manager, hint, document display and waybill lookup,
 * which the default list update drives.
 */
package ru.vallera.viki.core.scenarios.acceptance;

import java.time.Duration;

import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.base.ResumeScenario;
import ru.vallera.viki.core.events.EgaisEventListener;
import ru.vallera.viki.core.events.RefreshListener;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListEntity;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;

public interface AcceptanceMode<T> extends ModeScenario, RefreshListener, EgaisEventListener, ResumeScenario {

	AcceptancePlaceManager getAcceptancePlaceManager();

	void showHint();

	void showDocument(T doc);

	T getWayBills(String itemIdentity);

	default void updateAcceptanceList(EgaisDocumentListEntity listPage, String itemIdentity) {
		if (listPage == null) {
			return;
		}
		// A null page does nothing; otherwise, after a 50 ms pause on the core executor, the
		// waybill list is replaced, then the given item is shown and selected, or the hint is
		// shown when no identity is given.
		CoreExecutor.runAsync(() -> {
			TimeManager.sleep(Duration.ofMillis(50));
			getAcceptancePlaceManager().updateWaybillItems(listPage);
			if (itemIdentity != null) {
				showDocument(getWayBills(itemIdentity));
				getAcceptancePlaceManager().selectItem(itemIdentity);
			} else {
				showHint();
			}
		}, getClass());
	}

}
