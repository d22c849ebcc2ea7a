/*
 * Looks up a barcode through HubServerBridge, lets the user pick one of the matches and creates
 * the chosen product through ProductCreationScenario, passing its result on as this scenario's
 * result. When nothing is found, or the search throws, the dialog offers product creation, but
 * only with an active license and the CREATE_PRODUCTS right. The error dialog also offers a retry
 * that calls doSearch again.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductCreationParams;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductCreationScenario;
import ru.vallera.viki.core.scenarios.purchase.products.SearchProductInKabinetParams;
import ru.vallera.viki.core.scenarios.purchase.products.SearchProductInKabinetScenario;
import ru.vallera.viki.core.scenarios.purchase.products.SelectKabinetProductScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.domain.ProductMeta;

public class SearchProductInKabinetScenarioImpl implements SearchProductInKabinetScenario {
	private static final Logger log = LoggerFactory.getLogger(SearchProductInKabinetScenarioImpl.class);

	private HubServerBridge hubServerBridge;
	private FiscalPrinter fp;
	@Use
	private ProductCreationScenario createProduct;
	@Use
	private SelectKabinetProductScenario selectProduct;
	@UI
	private DialogManager dialogManager;

	/**
	 * Set once per execution and reused by every retry of doSearch.
	 */
	private boolean licenseActive;
	private SearchProductInKabinetParams params;

	private VikiUserService users;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> this.hubServerBridge = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> this.fp = it);
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> this.users = it);
	}

	@Override
	public void executeSynced(SearchProductInKabinetParams params) {
		this.params = params;
		// fp must already be available here, because it is used without a null check.
		this.licenseActive = fp.getLicenseState(8).isActive();
		doSearch();
	}

	/**
	 * doSearch can be re-entered from the error dialog's retry action, and it reuses the params
	 * and license flag stored by executeSynced.
	 */
	private void doSearch() {
		try {
			dialogManager.showSpinner(V.L("Product.SearchSpinner"));
			List<ProductMeta> products = hubServerBridge.searchProduct(params.getBarcode());
			// A null list and an empty list both count as not found.
			if(CollectionUtils.isEmpty(products)) {
				dialogManager.showDialog(
						DialogsPurchase.alertProductNotFoundInKabinet(
								this::completeScenarioVoidResult,
								// Создание товара доступно при активной лицензии и праве на создание товаров
								licenseActive && users.checkUserRight(VikiRight.CREATE_PRODUCTS) ? () -> completeScenario(createProduct.runWith(ProductCreationParams.of(params.getBarcode()).setFromPackaging(params.isFromPackaging())).orElse(null)) : null));
			} else {
				ProductMeta product = selectProduct.runWith(products).orElse(null);
				// Cancelling the product choice ends the scenario with no result.
				if(product == null) completeScenarioVoidResult();
				else completeScenario(createProduct.runWith(new ProductCreationParams(
						params.getBarcode(), product, ObjectUtils.defaultIfNull(params.getProductType(), product.getType()), params.getMaxRetailPrice()).setFromPackaging(params.isFromPackaging())).orElse(null));
			}
		} catch (Exception e) { // catch all exceptions, including RuntimeException
			log.error("Error on search product in kabinet", e);
			// The error dialog shows the exception message and offers three actions: cancel, retry
			// through this::doSearch, and, under the same license and right condition, creation
			// from the barcode alone.
			dialogManager.showDialog(DialogsPurchase.alertUnableToSearchProductInKabinet(e.getMessage(), this::completeScenarioVoidResult, this::doSearch,
					licenseActive && users.checkUserRight(VikiRight.CREATE_PRODUCTS) ? () -> completeScenario(createProduct.runWith(ProductCreationParams.of(params.getBarcode()).setFromPackaging(params.isFromPackaging())).orElse(null)) : null));
		}
	}

}
