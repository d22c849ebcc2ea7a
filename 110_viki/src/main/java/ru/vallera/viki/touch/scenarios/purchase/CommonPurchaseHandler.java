/*
 * Default handling for purchase-screen events. Scanner, tile, catalog, manual price-and-quantity,
 * card and customer-contact events become scenario runs that add items to the current check or
 * attach customer data, and menu actions are refreshed from the check and the fiscal printer's
 * license state. Implementors supply the add-product scenario, the dialog manager, the current
 * check and the fiscal printer. Product paths end in addProduct, which lets
 * SelectChildProductScenario pick the concrete product before the add scenario runs with a
 * ProductHandler. Interactive lookups run inside WrapperUIScenario through wrapScenario, which
 * drops a request while another is still running.
 */
package ru.vallera.viki.touch.scenarios.purchase;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.MeasureEntity;
import ru.vallera.pos.catalog.PriceEntity;
import ru.vallera.pos.catalog.ProductConfig;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductMarkedEntity;
import ru.vallera.pos.catalog.ProductPieceEntity;
import ru.vallera.pos.catalog.ProductServiceEntity;
import ru.vallera.pos.catalog.ProductWeightEntity;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.agents.AvailableAgent;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.base.ScenarioTwiceException;
import ru.vallera.viki.core.base.VoidResultScenario;
import ru.vallera.viki.core.events.ActivateCardListener;
import ru.vallera.viki.core.events.CardEventListener;
import ru.vallera.viki.core.events.ClearPurchaseListener;
import ru.vallera.viki.core.events.CustomerDataEventListener;
import ru.vallera.viki.core.events.DeferEventListener;
import ru.vallera.viki.core.events.DiscountCardEventListener;
import ru.vallera.viki.core.events.ExciseEventListener;
import ru.vallera.viki.core.events.InputPriceAndQuantEventListener;
import ru.vallera.viki.core.events.MarkedBarcodeEventListener;
import ru.vallera.viki.core.events.ProductBarcodeEventListener;
import ru.vallera.viki.core.events.SearchByCatalogEventListener;
import ru.vallera.viki.core.events.SendToCustomerListener;
import ru.vallera.viki.core.events.SubtotalEventListener;
import ru.vallera.viki.core.events.TileEventListener;
import ru.vallera.viki.core.events.TileGroupEventListener;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.common.CatalogSearchScenario;
import ru.vallera.viki.core.scenarios.purchase.ClearPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.AddCustomerAddressScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.AddCustomerParams;
import ru.vallera.viki.core.scenarios.purchase.payments.DeferScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.RegisterCustomerCardScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.SubtotalScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ChangeSettlementTypeScenario;
import ru.vallera.viki.core.scenarios.purchase.products.SearchProductByItemScenario;
import ru.vallera.viki.core.scenarios.purchase.products.SelectChildProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.WrapperUIScenario;
import ru.vallera.viki.core.scenarios.purchase.products.egais.FindProductByExciseScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundCardScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductParams;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.ProductTile;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.server.exceptions.BaseServerException;

@SuppressWarnings("Duplicates")
public interface CommonPurchaseHandler extends
		TileEventListener,
		TileGroupEventListener,
		ProductBarcodeEventListener,
		InputPriceAndQuantEventListener,
		CustomerDataEventListener,
		UnhandledBarcodeEventListener,
		ClearPurchaseListener,
		SubtotalEventListener,
		ExciseEventListener,
		HeadableScenario,
		DiscountCardEventListener,
		CardEventListener,
		SearchByCatalogEventListener,
		MarkedBarcodeEventListener,
		SendToCustomerListener,
		DeferEventListener,
		ActivateCardListener {

	/**
	 * Interface fields are implicitly static and final, so this CashSettings reference is read
	 * once, when the interface is initialized, and is shared by every implementor.
	 * onInputPriceAndQuant uses it, while updateCommonActions asks SettingsManager again on each
	 * call.
	 */
	CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);

	/**
	 * May return null; addProduct then adds nothing.
	 */
	VoidResultScenario<ProductHandler> getAddProductScenario();

	DialogManager getDialogManager();

	PurchaseEntity getCurrentCheck();

	/**
	 * Hook run by onClearPurchase after ClearPurchaseScenario finishes. It does nothing by
	 * default.
	 */
	default void afterClearPurchase() {
	}

	@Override
	default void onTileGroupChange(Integer groupId) {
		// Asks the catalog tile model for the tiles of the given group and pushes them to the UI
		// tiles manager for that same group id.
		UIManager.getUISync().getTilesManager().updateTilesGroup(groupId, VikiBundleManager.getBean(VikiCatalogServiceImpl.class).getCatalogTileModel().getTiles(groupId));
	}

	/**
	 * Runs the runnable as a WrapperUIScenario so that only one interactive lookup is open at a
	 * time. A second request while one is active is logged and dropped, not queued. A
	 * ScenarioTwiceException is also logged and swallowed, so callers never see a failure and get
	 * no result.
	 */
	default void wrapScenario(Runnable runnable) {
		try {
			if (ScenarioExecutionManager.isScenarioExists(WrapperUIScenario.class)) {
				LoggerFactory.getLogger(CalculateDiscountsScenarioImpl.class).warn("WrapperUIScenario not completed now. Returning");
				return;
			}
			Scenario.execute(WrapperUIScenario.class, runnable);
		} catch (ScenarioTwiceException e) {
			LoggerFactory.getLogger(CalculateDiscountsScenarioImpl.class).warn(e.getMessage(), e);
		}
	}

	/**
	 * Null products are ignored here. The three-argument overload has no such check.
	 */
	default void addProduct(ProductEntity product, InsertType insertType) {
		if (product != null) {
			addProduct(product, insertType, null);
		}
	}

	/**
	 * quantity may be null, meaning the add scenario chooses the amount. Nothing runs if
	 * getAddProductScenario returns null or if a child-product selection is already open.
	 */
	default void addProduct(ProductEntity product, InsertType insertType, Long quantity) {
		VoidResultScenario<ProductHandler> addProductScenario = getAddProductScenario();
		if (addProductScenario != null) {
			if (ScenarioExecutionManager.isScenarioExists(SelectChildProductScenario.class)) {
				LoggerFactory.getLogger(CommonSettingsScenario.class).warn("{} already executing. Return", SelectChildProductScenario.class.getSimpleName());
				return;
			}
			// SelectChildProductScenario may swap the product for a child product, or return empty
			// when the choice is cancelled, in which case nothing is added. The check for a
			// running add scenario sits inside the callback, so it is tested after the selection
			// step.
			Scenario.execute(SelectChildProductScenario.class, product).ifPresent(p -> {
				if (ScenarioExecutionManager.isScenarioExists(addProductScenario.getClass())) {
					LoggerFactory.getLogger(CommonSettingsScenario.class).warn("{} already executing. Return", addProductScenario.getClass().getSimpleName());
					return;
				}
				// ObjectUtils.compare orders null below any value, so a null quantity never
				// overwrites the weight. The weight is set only when quantity is greater than the
				// long that BigDecimalConverter makes from the product's precision at scale 3.
				if (p instanceof ProductWeightEntity && ObjectUtils.compare(quantity, BigDecimalConverter.convertDoubleToLong(p.getPrecision(), 3)) > 0) {
					((ProductWeightEntity) p).setWeight(quantity);
				}
				Scenario.execute(addProductScenario, new ProductHandler(p, insertType, quantity));
			});
		}
	}

	@Override
	default void onProductFoundByBarcode(ProductEntity product) {
		addProduct(product, InsertType.Scanner);
	}

	@Override
	default void onMarkedBarcode(String exciseBarcode) {
		EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);
		ParsedExciseBarcode parsedExcise = ParsedExciseBarcode.of(exciseBarcode);
		// A marked code with no EAN cannot be matched to a catalog item. Fur codes get a prompt to
		// scan the linear barcode first; other codes get a message that the EAN was not found.
		if (StringUtils.isBlank(parsedExcise.getEan())) {
			if (parsedExcise.isFurs()) {
				getDialogManager().showDialog(DialogsPurchase.getSimpleGotItDialogEntity(getDialogManager()::closeDialog, DialogImage.BARCODE_ALERT, V.L("Purchase.AddPosition.ScanLinearBarcodeBefore")));
			} else {
				getDialogManager().showDialog(DialogsPurchase.getSimpleGotItDialogEntity(getDialogManager()::closeDialog, DialogImage.BARCODE_ALERT, V.L("Purchase.AddPosition.EanNotFountInMarkedExcise")));
			}
			return;
		}
		// The license state is read once and used by both the tobacco and shoes checks. Marked
		// codes that are neither tobacco nor shoes skip both checks.
		boolean saleMarkedSupported = getFiscalPrinter().getLicenseState(4).isActive();
		if (parsedExcise.isTobacco()) {
			if (!saleMarkedSupported) {
				getDialogManager().showDialog(DialogsPurchase.alertMarkedExciseNotActive(V.L("Purchase.AddPosition.MarkedExciseNotActive"), V.L("Forbidden.LicenseInactive.WithName", LicenseInfo.getLicenseName(4)), DialogImage.TOBACCO, getDialogManager()::closeDialog));
				return;
			}
			if (!edoSettings.isUseTobaccoRegistration()) {
				getDialogManager().showDialog(DialogsPurchase.alertMarkedExciseNotActive(V.L("Purchase.AddPosition.MarkedExciseNotActive"), V.L("Purchase.AddPosition.TobaccoExciseNotActive"), DialogImage.TOBACCO, getDialogManager()::closeDialog));
				return;
			}
		}
		if (parsedExcise.isShoes()) {
			if (!saleMarkedSupported) {
				getDialogManager().showDialog(DialogsPurchase.alertMarkedExciseNotActive(V.L("Purchase.AddPosition.MarkedExciseNotActive"), V.L("Forbidden.LicenseInactive.WithName", LicenseInfo.getLicenseName(4)), DialogImage.BARCODE_ALERT, getDialogManager()::closeDialog));
				return;
			}
			if (!edoSettings.isUseShoesRegistration()) {
				getDialogManager().showDialog(DialogsPurchase.alertMarkedExciseNotActive(V.L("Purchase.AddPosition.MarkedExciseNotActive"), V.L("Purchase.AddPosition.ShoesExciseNotActive"), DialogImage.BARCODE_ALERT, getDialogManager()::closeDialog));
				return;
			}
		}
		// processBarcode is given the full marked code, not only the parsed EAN.
		ProductEntity product = ((CatalogService) VikiBundleManager.getBean(CatalogService.class)).processBarcode(exciseBarcode);
		if (product == null) {
			// A shoe code with simple marking that is not in the catalog asks for the linear
			// barcode instead of opening product creation.
			if (parsedExcise.isShoesSimpleMarkingExcise()) {
				getDialogManager().showDialog(DialogsPurchase.getSimpleGotItDialogEntity(getDialogManager()::closeDialog, DialogImage.BARCODE_ALERT, V.L("Purchase.AddPosition.ScanLinearBarcodeBefore")));
				return;
			}
			// Starts product creation from the parsed EAN and maximum retail price. Any code that
			// is not shoes is typed as TOBACCO.
			wrapScenario(() ->
					Scenario.execute(NotFoundProductScenario.class, NotFoundProductParams.byBarcode(parsedExcise.getEan())
							.setMaxRetailPrice(parsedExcise.getMaxRetailPrice())
							.setProductType(parsedExcise.isShoes() ? ProductType.SHOES : ProductType.TOBACCO)
					).ifPresent(p -> {
						// The full marked code is stored on the created product before it is
						// added, so the check line keeps it.
						p.setExciseBarcode(exciseBarcode);
						if (p instanceof ProductMarkedEntity) {
							ProductMarkedEntity markedProduct = (ProductMarkedEntity) p;
							// Only marked products can carry the maximum retail price. Other
							// product kinds are added without it.
							markedProduct.setMaxRetailPrice(parsedExcise.getMaxRetailPrice());
							addProduct(markedProduct, InsertType.Kabinet);
						} else {
							addProduct(p, InsertType.Kabinet);
						}
					}));
		} else {
			// Known products follow the scanner path. A BaseServerException thrown during that add
			// is turned into a validation-error dialog instead of propagating.
			try {
				onProductFoundByBarcode(product);
			} catch (BaseServerException e) {
				getDialogManager().showDialog(DialogsCommons.alertSimple(V.L("Purchase.AddPosition.MarkedValidationServerError"), getDialogManager()::closeDialog));
			}
		}
	}

	@Override
	default void onExciseBarcode(String barcode) {
		// An empty result from the excise lookup becomes null, and the cashier is asked for the
		// product barcode instead.
		ProductEntity product = Scenario.execute(FindProductByExciseScenario.class, barcode).orElse(null);
		if (product != null) {
			addProduct(product, InsertType.Scanner);
		} else {
			getDialogManager().showDialog(DialogsPurchase.alertRequiredProductBarcode());
		}
	}

	/**
	 * Tests whether quant has a fractional part bigger than 1e-4. Example: 1.5 gives x = 0.5 and
	 * |0.5 - 1| = 0.5, so true; 2.0 gives x = 0, so false; 2.99995 gives |0.99995 - 1| = 0.00005,
	 * so false. The int cast truncates toward zero, so negative values work the same way.
	 */
	static boolean isFraction(double quant) {
		double x = quant - (int) quant;
		return Math.abs(x - Math.round(x)) > 1e-4;
	}

	@Override
	default void onInputPriceAndQuant(Long price, Long quant) {
		GoodsAttribute goodsAttribute = cashSettings.getDefaultGoodsAttribute();
		ProductEntity product = goodsAttribute == GoodsAttribute.SERVICE_PRODUCT ? new ProductServiceEntity() : new ProductPieceEntity();
		product.setItem("FREE");
		product.setTax(cashSettings.getSummarizeTax());
		// quant is scaled by 1000 before the test. For example, 1500 means 1.5, which gives
		// precision 0.001, and 2000 means 2.0, which gives precision 1. A null quant gives
		// precision 1.
		product.setPrecision(quant != null && isFraction(quant / 1000D) ? 0.001 : 1);
		product.setProductConfig(ProductConfig.getConfig(ProductPieceEntity.class.getSimpleName()));
		product.setIsDiscountApplicable(true);
		product.setName(goodsAttribute.getGoodsName());
		// Counts significant decimals in the precision's text form. 0.001 gives "0.001", then
		// "001", then 3, so the unit measure is used. 1 is a double here and prints as "1.0",
		// giving "0", then "", then 0, so the other measure is used. The text must contain a dot,
		// or index 1 does not exist.
		final int fractionCount = StringUtils.stripEnd(String.valueOf(product.getPrecision()).split("\\.")[1], "0").length();
		MeasureEntity measure = fractionCount > 0
				? new MeasureEntity(V.L("Purchase.FreeItem.UnitCode"), V.L("Purchase.FreeItem.UnitName"))
				: new MeasureEntity(V.L("Purchase.FreeItem.MeasureCode"), V.L("Purchase.FreeItem.MeasureName"));
		product.setMeasure(measure);
		// A single price entry, number 1, is built from the typed price and linked both ways with
		// the product.
		PriceEntity priceEntity = new PriceEntity();
		priceEntity.setNumber(1);
		priceEntity.setPrice(price);
		priceEntity.setProduct(product);
		product.setPrice(priceEntity);

		addProduct(product, InsertType.ByPrice, quant);
	}

	@Override
	default void productTilePressed(ProductTile productTile) {
		// Looks up the tile's item and adds the product with the tile's preset amount as the
		// quantity.
		wrapScenario(() ->
				Scenario.execute(SearchProductByItemScenario.class, productTile.getTileData().getItem())
						.ifPresent(product -> addProduct(product, InsertType.Key, productTile.getTileData().getAmount())));
	}

	@Override
	default void onUnhandledBarcode(String barcode) {
		// Barcodes unknown to the catalog open product creation for that barcode, and the created
		// product is added as a Kabinet insert.
		wrapScenario(() ->
				Scenario.execute(NotFoundProductScenario.class, NotFoundProductParams.byBarcode(barcode)).ifPresent(product -> addProduct(product, InsertType.Kabinet))
		);
	}

	@Override
	default void onClearPurchase() {
		Scenario.execute(ClearPurchaseScenario.class);
		afterClearPurchase();
	}

	@Override
	default void onSubtotal() {
		Scenario.execute(SubtotalScenario.class);
	}

	@Override
	default void onDefer() {
		Scenario.execute(DeferScenario.class);
	}

	@Override
	default void onCardRead(String track1, String track2) {
		// Track 2 is used unless it is blank, in which case track 1 is used.
		Scenario.execute(NotFoundCardScenario.class, StringUtils.defaultIfBlank(track2, track1));
	}

	/**
	 * Each call returns a new PurchaseEntity. The customer scenarios below receive this method as
	 * a supplier, not a ready object.
	 */
	default PurchaseEntity getBlankPurchase() {
		return new PurchaseEntity();
	}

	@Override
	default void onFindProductByCatalog() {
		wrapScenario(() ->
				Scenario.execute(CatalogSearchScenario.class).ifPresent(r -> addProduct(r.getProductEntity(), r.getInsertType()))
		);
	}

	/**
	 * Builds the payment-method menu action. When the settlement-type scenario returns a result,
	 * the prepayment action is disabled for fixed-sum types and re-enabled otherwise, so both
	 * actions stay consistent without a full refresh.
	 */
	default MenuServerAction makeChangeSettlementTypeAction(
			ChangeSettlementTypeScenario changeSettlementTypeScenario,
			MenuServerAction applyPrePaymentAction
	) {
		return UIMapper.createKebabAction(V.L("Purchase.PaymentMethod"),
				() -> changeSettlementTypeScenario.run().ifPresent(r -> {
					if (r.isFixedSum()) {
						applyPrePaymentAction.enabledProperty().set(false);
						applyPrePaymentAction.setForbiddenText(V.L("Purchase.PaymentMethod.Forbidden"));
					} else {
						applyPrePaymentAction.enabledProperty().set(true);
						applyPrePaymentAction.setForbiddenText("");
					}
				}));
	}

	/**
	 * Recomputes enabled state, forbidden text and visibility of the purchase menu actions from
	 * the current check, cash settings and license states. The settlement, prepayment and
	 * additional-requisite actions may be null and are then skipped. legalEntityAction is used
	 * without a null check, so it must be given.
	 */
	default void updateCommonActions(
			MenuServerAction changeSettlementTypeAction,
			MenuServerAction applyPrePaymentAction,
			MenuServerAction legalEntityAction,
			MenuServerAction additionalRequisiteAction
	) {
		boolean selectPaymentMethods = SettingsManager.getSettings(CashSettings.class).isSelectPaymentMethods();
		PurchaseEntity purchase = getCurrentCheck();
		boolean checkExist = purchase != null;
		if (changeSettlementTypeAction != null) {
			changeSettlementTypeAction.enabledProperty().set(checkExist);
			// When enabled, the forbidden text holds the current settlement type description. With
			// no check it holds the empty-purchase message.
			changeSettlementTypeAction.setForbiddenText(checkExist ? purchase.getSettlementType().getDescription() : V.L("Purchase.PurchaseIsEmpty"));
			// Visible only when payment-method selection is on and isNewFFDSupported returns true,
			// which it does not by default.
			changeSettlementTypeAction.setVisible(selectPaymentMethods && isNewFFDSupported());
		}
		if (applyPrePaymentAction != null) {
			if (checkExist) {
				if (purchase.getSettlementType().isFixedSum()) {
					applyPrePaymentAction.setEnabled(false);
					applyPrePaymentAction.setForbiddenText(V.L("Purchase.PaymentMethod.Forbidden"));
				} else {
					applyPrePaymentAction.setEnabled(true);
					applyPrePaymentAction.setForbiddenText("");
				}
			} else {
				applyPrePaymentAction.setEnabled(false);
				applyPrePaymentAction.setForbiddenText(V.L("Purchase.PurchaseIsEmpty"));
			}
			applyPrePaymentAction.setVisible(selectPaymentMethods && isNewFFDSupported());
		}

		// By default the license's forbidden text is shown. An active license replaces it with the
		// check's legal-entity description, or the empty-purchase message when there is no check.
		LicenseState licenseState = getFiscalPrinter().getLicenseState(3);
		String description = licenseState.getForbiddenText();
		if (licenseState.isActive()) {
			description = checkExist ? purchase.getLegalEntityDescription() : V.L("Purchase.PurchaseIsEmpty");
		}
		legalEntityAction.setEnabled(licenseState.isActive() && checkExist);
		legalEntityAction.setForbiddenText(description);
		legalEntityAction.setVisible(isNewFFDSupported());

		if (additionalRequisiteAction != null) {
			LicenseState addReqLicenseState = getFiscalPrinter().getLicenseState(8);
			additionalRequisiteAction.setEnabled(addReqLicenseState.isActive() && checkExist);
			String addRequisiteDescription = addReqLicenseState.getForbiddenText();
			if (addReqLicenseState.isActive()) {
				if (checkExist) {
					// With a requisite set, it is shown as name and value joined by a colon and a
					// non-breaking space, so the pair does not wrap apart. Otherwise a fixed "not
					// specified" text is shown.
					addRequisiteDescription = purchase.hasAdditionalRequisite() ? purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME) + ":\u00a0" + purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE) : "Не указан";
				} else {
					addRequisiteDescription = V.L("Purchase.PurchaseIsEmpty");
				}
			}
			additionalRequisiteAction.setForbiddenText(addRequisiteDescription);
		}
	}

	default void updatePurchaseDiscountAction(MenuServerAction action) {
		// The action is shown only when the loyalty service offers manual purchase actions, and it
		// is usable only while a check exists.
		boolean noActions = VikiBundleManager.getBean(StartLoyalService.class).getPurchaseManualActions().isEmpty();
		boolean noCheck = getCurrentCheck() == null;
		action.setEnabled(!noCheck);
		action.setForbiddenText(noCheck ? V.L("Purchase.PurchaseIsEmpty") : "");
		action.setVisible(!noActions);
	}

	default void updateAgentAction(MenuServerAction action) {
		LicenseState licenseState = getFiscalPrinter().getLicenseState(8);
		String description = licenseState.getForbiddenText();
		// Agents count as available when at least one agent work mode reported by the printer
		// yields a non-empty list of valid agents.
		boolean hasAgents = WorkMode.toAvailableAgents(getFiscalPrinter().getInfo().getWorkModes())
				.map(wm -> new AvailableAgent(wm.getAgentType()))
				.anyMatch(agent -> !agent.getValidAgents().isEmpty());
		// The action is hidden, and its other state is left unchanged, when no agent is available
		// or isNewFFDSupported is false.
		if (!hasAgents || !isNewFFDSupported()) {
			action.setVisible(false);
			return;
		}
		PurchaseEntity purchase = getCurrentCheck();
		boolean checkExist = purchase != null;
		Agent agent = checkExist ? SettingsManager.getSettings(PaymentAgentsSettings.class).getAgentById(purchase.getAgentId()) : null;
		if (licenseState.isActive()) {
			// With an active license the text is the agent's name. It is a fixed "not specified"
			// text when the check has no known agent, and the empty-purchase message when there is
			// no check.
			description = checkExist ? agent != null ? agent.getName() : "Не указан" : V.L("Purchase.PurchaseIsEmpty");
		}
		action.setEnabled(licenseState.isActive() && checkExist);
		action.setForbiddenText(description);
	}

	FiscalPrinter getFiscalPrinter();

	/**
	 * Defaults to false, which hides the payment-method, prepayment, legal-entity and agent
	 * actions unless an implementor overrides it.
	 */
	default boolean isNewFFDSupported() {
		return false;
	}

	@Override
	default void onSendToCustomer() {
		// Opens customer-address entry with no preset contact. The supplier gives the scenario a
		// blank purchase on request.
		Scenario.execute(AddCustomerAddressScenario.class, AddCustomerParams.withSupplier(this::getBlankPurchase));
	}

	@Override
	default void onActivateCard() {
		// Starts customer card registration, using the same blank-purchase supplier as the contact
		// events.
		Scenario.execute(RegisterCustomerCardScenario.class, AddCustomerParams.withSupplier(this::getBlankPurchase));
	}

	@Override
	default void onEmail(String email) {
		// The email, phone and card handlers below pass the received value preset, together with
		// the blank-purchase supplier, to the same address scenario.
		Scenario.execute(AddCustomerAddressScenario.class, AddCustomerParams.withEmail(email).setSupplier(this::getBlankPurchase));
	}

	@Override
	default void onPhoneNumber(String phoneNumber) {
		Scenario.execute(AddCustomerAddressScenario.class, AddCustomerParams.withPhone(phoneNumber).setSupplier(this::getBlankPurchase));
	}

	@Override
	default void onCardNumber(String cardNumber) {
		Scenario.execute(AddCustomerAddressScenario.class, AddCustomerParams.withCard(cardNumber).setSupplier(this::getBlankPurchase));
	}
}
