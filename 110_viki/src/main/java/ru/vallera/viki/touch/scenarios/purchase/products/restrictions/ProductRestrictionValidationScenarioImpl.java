/*
 * Decides whether a scanned product may be added to the purchase, stopping at the first
 * restriction it meets. Spirits go through EGAIS setup checks and a sale-time limit check, marked
 * non-spirits are capped when the printer works autonomously, shoes are refused under ENVD from a
 * set date, and age-checked spirits or tobacco need a confirmation dialog. Each denial shows a
 * dialog whose callback ends the scenario with false. Every path finishes through completeAllowed
 * or completeDenied, which read and clear the product field set at the start of executeSynced.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.exception.ProductLimitException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.settings.AlcoholSettings;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.ProductRestrictionValidationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

@SuppressWarnings("WeakerAccess")
public class ProductRestrictionValidationScenarioImpl implements ProductRestrictionValidationScenario {

	@UI
	private PurchaseManager purchaseManager;
	@UI
	private DialogManager dialogManager;

	/**
	 * These services are assigned by the callbacks passed to getBeanWhenAvailable in init, not at
	 * construction.
	 */
	private TechProcessEvents tpe;
	private FiscalPrinter fp;
	private CheckService cs;
	private AlcoholSettings alcoSettings;
	private EdoSettings edoSettings;
	private CashSettings cashSettings;
	private EgaisBridge egais;
	private ProductLimitsService alcoholService;
	/**
	 * Holds the product under check so that dialog callbacks, which run later, can report it in
	 * completeDenied; it is reset to null whenever the scenario completes.
	 */
	@Nullable
	private ProductEntity product;

	@Override
	public void init() {
		alcoSettings = SettingsManager.getSettings(AlcoholSettings.class);
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
		cashSettings = SettingsManager.getSettings(CashSettings.class);
		VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, it -> tpe = it);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, egb -> egais = egb);
		VikiBundleManager.getBeanWhenAvailable(ProductLimitsService.class, it -> alcoholService = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
	}

	@Override
	public void executeSynced(ProductHandler handler) {
		// Stored before any dialog opens, because completeDenied runs later from a dialog callback
		// and reads this field.
		product = handler.getProduct();
		if (handler.getProduct() instanceof ProductSpiritsEntity) {
			ProductSpiritsEntity spiritProduct = (ProductSpiritsEntity) handler.getProduct();
			// UTM and requisites are checked only when sale registration is on and the product is
			// excise; a missing UTM is reported before missing requisites.
			if (egais.isUseSaleRegistration() && spiritProduct.isExcise()) {
				if (!egais.isUTMConfigured()) {
					dialogManager.showDialog(DialogsPurchase.alertUTMNotConfigured(this::completeDenied));
					return;
				}
				if (!egais.isRequisitesConfigured()) {
					dialogManager.showDialog(DialogsPurchase.alertRequisitesNotConfigured(this::completeDenied));
					return;
				}
			}

			// Time limits apply only to sales, not refunds. A throwaway position is built from the
			// product's alcoholic content, volume and price so the limits service can judge it. A
			// ProductLimitException denies the sale and shows the limit it carries.
			if (!handler.isRefund() && alcoSettings.isValidateTime()) {
				try {
					PositionSpiritsEntity positionSpiritsEntity = new PositionSpiritsEntity();
					positionSpiritsEntity.setAlcoholicContent(spiritProduct.getAlcoholicContent());
					positionSpiritsEntity.setVolume(spiritProduct.getVolume());
					positionSpiritsEntity.setPriceEnd(spiritProduct.getPrice().getPrice());
					alcoholService.checkSaleAvailable(positionSpiritsEntity);
				} catch (ProductLimitException e) {
					tpe.eventAttemptSaleDeniedGoods(spiritProduct);
					dialogManager.showDialog(DialogsPurchase.alertTimeRestriction(e.getLimit(), this::completeDenied));
					return;
				}
			}
		}

		// In autonomous mode the number of marked positions in a check is limited
		if (!(handler.getProduct() instanceof ProductSpiritsEntity) && handler.getProduct().isMarked() && fp.getInfo().isAutonomic()) {
			PurchaseEntity check = cs.getCheck();
			// With no open check there is nothing to count, and the product passes this step.
			if (check != null) {
				// Counts positions whose excise barcode is set and passes EgaisUtils.nonExcise.
				// With 9 such positions the product is accepted; with 10 or more it is refused.
				long markedQuantity = check.getPositions().stream().filter(pos -> pos.getExciseBarcode() != null && EgaisUtils.nonExcise(pos.getExciseBarcode())).count();
				if (markedQuantity >= 10) {
					dialogManager.showDialog(DialogsPurchase.alertErrorOnAddProduct(V.L("Purchase.AutonomicMarkedCount"), this::completeDenied));
					return;
				}
			}
		}

		// Denied only when all three hold: the product is shoes, today is on or after
		// SHOES_ENVD_FORBIDDEN_DATE, and ENVD is the default tax mode.
		if (handler.getProduct() instanceof ProductShoesEntity
				&& Now.localDate().compareTo(Constants.SHOES_ENVD_FORBIDDEN_DATE) >= 0
				&& cashSettings.getDefaultTaxMode() == TaxMode.ENVD) {
			dialogManager.showDialog(DialogsPurchase.alertErrorOnAddProduct(V.L("Purchase.ShoesENVDForbidden"), this::completeDenied));
			return;
		}

		// Age is asked at most once per purchase, because a confirmation is stored in
		// purchaseManager; refunds and products without the check-age flag skip the question.
		if (!handler.isRefund() && !purchaseManager.isAgeConfirmed() && handler.getProduct().getProductConfig().isCheckAge()) {
			if ((product instanceof ProductSpiritsEntity && alcoSettings.isValidateAge())
					|| (product instanceof ProductTobaccoEntity && edoSettings.isValidateAge())) {
				// The dialog gets the date 18 years and one day before now, formatted with the
				// dotted pattern. Its callback records the confirmation and allows the product, or
				// denies it on refusal.
				dialogManager.showDialog(
						DialogsPurchase.alertAgeRestriction(
								Now.localDateTime()
										.minusYears(18)
										.minusDays(1)
										.format(Pattern.DDMMYYYY_dots.formatter()),
								confirmed -> {
									if (confirmed) {
										purchaseManager.setAgeConfirmed(true);
										completeAllowed();
									} else {
										completeDenied();
									}
								}
						)
				);
			} else {
				completeAllowed();
			}
		} else {
			completeAllowed();
		}
	}

	private void completeAllowed() {
		product = null;
		completeScenario(true);
	}

	/**
	 * The denial is reported with the stored product before the field is cleared; clearing first
	 * would report null.
	 */
	private void completeDenied() {
		tpe.eventAttemptSaleDeniedGoods(product);
		product = null;
		completeScenario(false);
	}

}
