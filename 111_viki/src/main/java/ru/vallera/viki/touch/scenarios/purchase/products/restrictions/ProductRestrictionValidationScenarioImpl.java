/*
 * Decides whether a scanned product may be added to the open check by running a fixed chain of
 * checks: prepayment and settlement type, lottery bonus, the marked-goods cap, tax compatibility,
 * EGAIS setup for excise alcohol, sale-time limits, the autonomous-mode marked cap, shoes under
 * ENVD, and finally age confirmation. A failing check usually blocks barcode events, shows a
 * dialog and returns, and the dialog's callback ends the scenario through completeDenied. Passing
 * every check ends it through completeAllowed. Only the age step waits for further input: it sets
 * ageValidationInProgress so that the barcode callbacks accept a QR code, which the MAX
 * integration service then checks for adulthood. The product field and that flag are shared
 * between executeSynced and these callbacks and are reset on each completion.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.val;
import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.exception.ProductLimitException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.settings.AlcoholSettings;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.utils.EgaisUtils;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.ProductRestrictionValidationScenario;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.TaxValidationScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.egais.EgaisSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.max.MaxIntegrationService;
import ru.cynelin.start.max.MaxIntegrationException;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class ProductRestrictionValidationScenarioImpl implements ProductRestrictionValidationScenario {

	@UI private PurchaseManager purchaseManager;
	@UI private DialogManager dialogManager;

	private TechProcessEvents tpe;
	private FiscalPrinter fp;
	private CheckService cs;
	private AlcoholSettings alcoSettings;
	private EgaisSettings egaisSettings;
	private EdoSettings edoSettings;
	private CashSettings cashSettings;
	private EgaisBridge egais;
	private ProductLimitsService alcoholService;

	/**
	 * True only while the age dialog is open. It gates onUnhandledBarcode, isBarcodeInputExpected
	 * and isExpectedBarcode, and it is cleared at the start of each run and on every completion.
	 */
	private final AtomicBoolean ageValidationInProgress = new AtomicBoolean();
	/**
	 * The product under validation, which is null between runs. completeDenied reads it to report
	 * the refused sale and only then clears it.
	 */
	private @Nullable ProductEntity product;

	@Use private EgaisSettingsScenario egaisSettingsScenario;
	@Use private TaxValidationScenario taxValidationScenario;
	private MaxIntegrationService max;
	/**
	 * Kept so that the age dialog can be shown again after a MAX error.
	 */
	private SimpleDialogEntity ageDialog;

	/**
	 * Settings are fetched directly, while the bean fields are filled by callbacks passed to
	 * getBeanWhenAvailable; executeSynced uses them without null checks.
	 */
	@Override
	public void init() {
		alcoSettings = SettingsManager.getSettings(AlcoholSettings.class);
		egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
		cashSettings = SettingsManager.getSettings(CashSettings.class);

		VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, it -> tpe = it);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, egb -> {
			egais = egb;
		});
		VikiBundleManager.getBeanWhenAvailable(ProductLimitsService.class, it -> alcoholService = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		VikiBundleManager.getBeanWhenAvailable(MaxIntegrationService.class, it -> max = it);
	}

	/**
	 * Builds the reason text for the settlement refusal, and a prepayment takes precedence. For
	 * example, a check with a nonzero prepayment and settlement type FULL still gets the
	 * prepayment message.
	 */
	private String getSettlementForbidden(PurchaseEntity purchase) {
		if (purchase.getPrepaymentSum() != 0)
			return String.format("Выбран «%s»", V.L("Purchase.Prepayment"));

		return String.format("Выбран способ расчета «%s»", purchase.getSettlementType().getDescription());
	}

	@Override
	public void executeSynced(ProductHandler productHandler) {
		// Clears any flag left from an earlier age dialog, so a stray QR scan is not treated as
		// age proof for this product.
		this.ageValidationInProgress.set(false);
		val purchase = cs.getCheck();

		this.product = productHandler.getProduct();

		// With no open check, all check-based rules are skipped, and the autonomous-mode cap
		// further down is skipped too.
		if (purchase != null) {
			if (purchase.getPrepaymentSum() != 0 || purchase.getSettlementType() != SettlementType.FULL) {
				blockBarcodeEvents("SETTLEMENT_RESTRICTION");
				dialogManager.showDialog(
						DialogsCommons.getErrorGotItBad(V.L("Purchase.AddPosition.SettlementTypeNotFull"),
								getSettlementForbidden(purchase),
								this::completeDenied));
				return;
			}

			if (purchase.isLotteryBonus()) {
				blockBarcodeEvents("LOTTERY_BONUS_RESTRICTION");
				dialogManager.showDialog(
						DialogsPurchase.getSimpleGotItDialogEntity(this::completeDenied,
								DialogImage.BAD, V.L("Purchase.AddPosition.LotteryBonusExists")));
				return;
			}

			// Counts only marked positions whose excise barcode EdoUtils accepts as valid; a cap
			// of zero or less disables the rule. For example, with a cap of 5 and 5 such positions
			// already in the check, the next marked product is refused, and the wording depends on
			// whether the check is deferred.
			if (product != null && product.isMarked()) {
				val maxCount = cashSettings.getMarkedGoodsCount();
				if (maxCount > 0) {
					val markedCount = purchase.getPositions().stream()
							.filter(PositionEntity::isMarked)
							.filter(position -> EdoUtils.isValid(position.getExciseBarcode()))
							.count();
					if (markedCount >= maxCount) {
						blockBarcodeEvents("MAX_MARKED_GOODS_EXCEEDED");
						dialogManager.showDialog(
								DialogsCommons.warnConfirmationForbiddenMarkedGoodsPurchase(
										V.L("Forbidden.MarkedGoodsToMuch",
												purchase.getCheckStatus() == CheckStatus.Deferred ? "заказе" : "чеке",
												markedCount,
												purchase.getCheckStatus() == CheckStatus.Deferred ? "заказ" : "чек"),
										this::completeDenied));
						return;
					}
				}
			}
		}

		// The tax scenario runs synchronously and an empty result counts as a refusal; no barcode
		// block is taken here before completeDenied.
		if (!taxValidationScenario.runWith(product).orElse(false)) {
			completeDenied();
			return;
		}

		if (productHandler.getProduct() instanceof ProductSpiritsEntity) {
			val spiritProduct = (ProductSpiritsEntity) productHandler.getProduct();

			// Маркированный алкоголь при отключённой регистрации продаж в ЕГАИС
			if (spiritProduct.isNeedExciseMark() && !egaisSettings.isUseSaleRegistration()) {
				blockBarcodeEvents("EGAIS_REGISTRATION_DISABLED");
				// The button that opens EGAIS settings is passed only when that scenario is
				// currently available; otherwise it is null.
				dialogManager.showDialog(
						DialogsPurchase.alertMarkedExciseNotActive(V.L("Purchase.SpiritExciseForbidden"),
								V.L("Purchase.SpiritExciseForbidden.On"),
								DialogImage.ALCO,
								this::completeDenied,
								egaisSettingsScenario.isAvailableNow().isAvailable() ? this::goToEgaisSettings : null)
				);
				return;
			}

			// Не настроены параметры реализации маркированного алкоголя
			if (egais.isUseSaleRegistration() && spiritProduct.isNeedExciseMark()) {
				if (!egais.isUTMConfigured()) {
					blockBarcodeEvents("UTM_NOT_CONFIGURED");
					dialogManager.showDialog(DialogsPurchase.alertUTMNotConfigured(this::completeDenied));
					return;
				}
				if (!egais.isRequisitesConfigured()) {
					blockBarcodeEvents("EGAIS_REQUISITES_NOT_CONFIGURED");
					dialogManager.showDialog(DialogsPurchase.alertRequisitesNotConfigured(this::completeDenied));
					return;
				}
			}

			// Refunds skip the sale-time limit. A temporary position built from the product's
			// alcohol content, volume and price is handed to the limits service, which signals
			// refusal by throwing ProductLimitException; the exception's limit is then shown in
			// the dialog.
			if (!productHandler.isRefund() && alcoSettings.isValidateTime()) {
				try {
					PositionSpiritsEntity positionSpiritsEntity = new PositionSpiritsEntity();
					positionSpiritsEntity.setAlcoholicContent(spiritProduct.getAlcoholicContent());
					positionSpiritsEntity.setVolume(spiritProduct.getVolume());
					positionSpiritsEntity.setPriceEnd(spiritProduct.getPrice().getPrice());
					alcoholService.checkSaleAvailable(positionSpiritsEntity);
				} catch (ProductLimitException e) {
					tpe.eventAttemptSaleDeniedGoods(spiritProduct);
					blockBarcodeEvents("SALE_TIME_RESTRICTION");
					dialogManager.showDialog(DialogsPurchase.alertTimeRestriction(e.getLimit(), this::completeDenied));
					return;
				}
			}
		}

		// В автономном режиме в чеке не более 10 маркированных позиций
		if (!(productHandler.getProduct() instanceof ProductSpiritsEntity)
				&& productHandler.getProduct().isMarked()
				&& fp.getInfo().isAutonomic()
				&& purchase != null
				&& purchase.getPositions().stream().filter(pos -> pos.getExciseBarcode() != null && EgaisUtils.nonExcise(pos.getExciseBarcode())).count() >= 10
		) {
			// Reached when a non-spirits marked product is scanned in autonomous mode and the
			// check already holds 10 or more positions whose barcodes EgaisUtils counts as
			// non-excise. For example, with 10 such positions, the eleventh is refused.
			blockBarcodeEvents("AUTONOMIC_MARKED_LIMIT_EXCEEDED");
			dialogManager.showDialog(DialogsPurchase.alertErrorOnAddProduct(V.L("Purchase.AutonomicMarkedCount"), this::completeDenied));
			return;
		}

		// Товар Обувь не может быть продан по ЕНВД
		if (productHandler.getProduct() instanceof ProductShoesEntity
				&& cashSettings.getDefaultTaxMode() == TaxMode.ENVD
		) {
			// The shoes rule uses the default tax mode from the cash settings, not the check's own
			// mode.
			blockBarcodeEvents("SHOES_TAX_MODE_RESTRICTION");
			dialogManager.showDialog(DialogsPurchase.alertErrorOnAddProduct(V.L("Purchase.ShoesENVDForbidden"), this::completeDenied));
			return;
		}

		// The age step is skipped for refunds and once age has been confirmed for this purchase.
		// Spirits or tobacco pass when age validation is switched off for that category; any other
		// product asks only if it has a minimum age.
		if (!productHandler.isRefund() && !purchaseManager.isAgeConfirmed()) {
			if (
					(product instanceof ProductSpiritsEntity && !alcoSettings.isValidateAge())
							||
							(product instanceof ProductTobaccoEntity && !edoSettings.isValidateAge())
			) {
				completeAllowed();
			} else if (Optional.ofNullable(product).filter(p -> p.getMinAge() != null).isPresent()) {
				// This block still lets through barcodes that isExpectedBarcode accepts, so a MAX
				// QR code can reach onUnhandledBarcode.
				EventManager.blockBarcodeEventsAllowingExpectedBarcode("AGE_CONFIRMATION_REQUIRED");
				this.ageValidationInProgress.set(true);
				// The cutoff birth date shown is today minus the minimum age in years and one more
				// day, formatted with dots. For example, a minimum age of 18 shows the date 18
				// years and one day ago.
				dialogManager.showDialog(ageDialog = DialogsPurchase.alertAgeRestriction(
						Now.localDateTime().minusYears(product.getMinAge()).minusDays(1)
								.format(Pattern.DDMMYYYY_dots.formatter()),
						this::ageConfirmed,
						this::completeDenied)
				);
				EventManager.onBarcodeScenarioReady();
			} else {
				completeAllowed();
			}
		} else {
			completeAllowed();
		}
	}

	/**
	 * Ignores the barcode unless the age dialog is open and the code passes MAX QR validation. An
	 * adult result confirms age, and a non-adult result shows an error that denies the sale. Any
	 * failure shows an error whose close reopens the stored age dialog, so the cashier can retry.
	 */
	@Override
	public void onUnhandledBarcode(String barcode) {
		if (!ageValidationInProgress.get()) return;

		if (!max.validateQrCode(barcode)) return;

		try {
			dialogManager.showSpinner(V.L("Purchase.Restrictions.CheckAge.Max.Spinner"));
			if (max.validateAdult(barcode)) {
				ageConfirmed();
			} else {
				dialogManager.showDialog(DialogsPurchase.errorMax(V.L("Dialogs.Error"), V.L("Purchase.Restrictions.CheckAge.Deny"), this::completeDenied));
			}
		} catch (MaxIntegrationException e) {
			dialogManager.showDialog(DialogsPurchase.errorMax(e.getMessage(), e.getDetails(), () -> dialogManager.showDialog(ageDialog)));
		} catch (Exception e) {
			dialogManager.showDialog(DialogsPurchase.errorMax(V.L("Dialogs.Error"), e.getMessage(), () -> dialogManager.showDialog(ageDialog)));
		}
	}

	@Override
	public boolean isBarcodeInputExpected() {
		return this.ageValidationInProgress.get();
	}

	@Override
	public boolean isExpectedBarcode(String barcode) {
		return this.ageValidationInProgress.get() && max.validateQrCode(barcode);
	}

	/**
	 * Stores the confirmation on purchaseManager, so later products in the same purchase pass the
	 * age check at once.
	 */
	private void ageConfirmed() {
		purchaseManager.setAgeConfirmed(true);
		completeAllowed();
	}

	private void completeAllowed() {
		this.ageValidationInProgress.set(false);
		product = null;
		completeScenario(true);
	}

	/**
	 * The denial event is sent before the product is cleared; reversing the order would report
	 * null.
	 */
	private void completeDenied() {
		this.ageValidationInProgress.set(false);
		tpe.eventAttemptSaleDeniedGoods(product);
		product = null;
		completeScenario(false);
	}

	/**
	 * Ends the scenario as not allowed after opening the EGAIS settings, without sending a denial
	 * event and without clearing the product.
	 */
	private void goToEgaisSettings() {
		egaisSettingsScenario.run();
		completeScenario(false);
	}

	private void blockBarcodeEvents(String reason) {
		EventManager.blockBarcodeEvents(reason);
	}

}
