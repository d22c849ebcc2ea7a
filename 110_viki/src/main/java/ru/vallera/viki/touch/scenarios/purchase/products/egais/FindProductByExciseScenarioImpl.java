/*
 * Looks up a spirits catalog product from an excise stamp barcode. The three collaborators are
 * delivered asynchronously through VikiBundleManager callbacks in init, and executeSynced uses all
 * three. The barcode is reduced to an alcohol code, and the catalog is queried by that code. Only
 * a product that has a price comes back, with the scanned barcode set on it.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.egais;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.scenarios.purchase.products.egais.FindProductByExciseScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;

public class FindProductByExciseScenarioImpl implements FindProductByExciseScenario {
	private StartCatalogService catalog;
	private FiscalPrinter fiscalPrinter;
	private EgaisBridge egais;
	
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, bean -> egais = bean);
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, bean -> catalog = bean);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, bean -> fiscalPrinter = bean);
	}
	
	@Override
	public void executeSynced(String exciseBarcode) {
		// If the printer reports this license state as inactive, the scenario ends with no result
		// before EGAIS or the catalog are consulted.
		if (!fiscalPrinter.getLicenseState(10).isActive()) {
			completeScenarioVoidResult();
			return;
		}
		
		String alcoCode = egais.extractAlcoCode(exciseBarcode);
		// isBlank catches a null, an empty and a whitespace-only code alike.
		if (StringUtils.isBlank(alcoCode)) {
			completeScenarioVoidResult();
			return;
		}
		
		// A missing catalog entry and a product without a price both end in
		// completeScenario(null), not in completeScenarioVoidResult.
		completeScenario(Optional.ofNullable(catalog.getSpiritsProductByAlcCode(alcoCode))
				.filter(p -> p.getPrice() != null)
				.map(p -> p.setExciseBarcode(exciseBarcode))
				.orElse(null));
	}
}
