/*
 * Finds purchases either by an exact document number or by date, time and total ranges, newest
 * commit first, and resolves them to one purchase result. No match shows a not-found alert that
 * completes with no result. One match completes at once. Several matches go to
 * selectPurchaseScenario, whose empty result completes with null. The check service arrives
 * through the init callback and must be present before a search.
 */
package ru.vallera.viki.touch.scenarios.documents;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.documents.SearchDocumentByNumberScenario;
import ru.vallera.viki.core.scenarios.documents.SelectPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundSearchResult;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class SearchDocumentByNumberScenarioImpl implements SearchDocumentByNumberScenario {
	
	private CheckService cs;
	
	@Use
	private SelectPurchaseScenario selectPurchaseScenario;
	
	@UI
	private DialogManager dialogManager;
	
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, c -> cs = c);
	}
	
	@Override
	public void executeSynced(RefundSearchResult searchResult) {
		// The spinner goes up before either query; the alert or the next scenario replaces it.
		dialogManager.showSpinner(V.L("Common.WaitPlease"));
		
		List<PurchaseEntity> purchases;
		DocumentNumber documentNumber = searchResult.getDocumentNumber();
		if (documentNumber != null) {
			// Reversing the comparator on getLocalDateTimeCommit puts the newest first. Commits at
			// 10:00, 12:00 and 11:00 come out as 12:00, 11:00 and 10:00.
			purchases = cs.searchPurchase(documentNumber).stream().sorted(Comparator.comparing(DocumentEntity::getLocalDateTimeCommit).reversed()).collect(Collectors.toList());
			if (purchases.isEmpty()) {
				dialogManager.showDialog(DialogsPurchase.alertPurchaseNotFound(
					documentNumber.getDocumentNumberDescription(),
					this::completeScenarioVoidResult
				));
				// Returning here leaves the alert's callback as the only completion for this run.
				return;
			}
		} else {
			purchases = cs.searchPurchase(searchResult.getDateFrom(),
											searchResult.getDateTo(),
											searchResult.getTimeFrom(),
											searchResult.getTimeTo(),
											searchResult.getTotalFrom(),
											searchResult.getTotalTo()).stream()
				.sorted(Comparator.comparing(DocumentEntity::getLocalDateTimeCommit).reversed()).collect(Collectors.toList());
			if (purchases.isEmpty()) {
				// With no document number there is nothing to name, so the alert gets an empty
				// description.
				dialogManager.showDialog(DialogsPurchase.alertPurchaseNotFound("", this::completeScenarioVoidResult));
				return;
			}
		}
		
		// A single match skips the selection dialog.
		if (purchases.size() == 1) {
			completeScenario(purchases.get(0));
		} else {
			completeScenario(selectPurchaseScenario.runWith(purchases).orElse(null));
		}
	}
}
