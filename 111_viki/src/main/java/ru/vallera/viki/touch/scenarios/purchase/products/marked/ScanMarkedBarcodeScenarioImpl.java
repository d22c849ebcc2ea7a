/*
 * Adds a marked or excise product to the current check, first deciding whether a mark code is
 * needed and where it comes from. The code can come from the product itself, from a position
 * already in the check, from the product's own barcodes, from an opened tare, or from a scan the
 * user is asked for. executeSynced stores a CheckContext in activeContext, and the public barcode
 * callbacks and reservation methods all read that same context, so a new run replaces the state
 * the callbacks see. A scanned code then passes through a chain of continuations: validateCisInfo,
 * validateBlocked, validateStatus, validateOwner, validateExpire and validateInFN. Each step
 * either calls the next one or shows a dialog whose buttons resume, skip or abort. Runs finish in
 * completeScenario, directly or through checkPurchaseAndComplete, and barcode events are blocked
 * with a reason string while a dialog waits for a decision.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.marked;

import static java.lang.String.format;
import static java.util.Optional.ofNullable;
import static ru.vallera.viki.core.EventManager.acquireBarcodeEventBlockAllowingExpectedBarcode;
import static ru.vallera.viki.core.EventManager.deferBarcodeEvent;
import static ru.vallera.viki.core.EventManager.onBarcodeScenarioReady;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsCommons.getErrorGotItBad;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsCommons.getKeyboardScannerWarning;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.alertExciseFromScreen;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.alertExciseNotMarkedBarcode;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.alertMarkedExciseAlreadyScan;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.alertMarkedExciseAlreadyScanInOtherPurchase;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.alertMaxMarkCodesExceed;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.makeExciseDialog;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.warnManualValidateExpire;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.warnNeedShortToken;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.warnRequiredMarkedExcise;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.warnTareAmount;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.warnValidateCIS;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase.warningTareDialog;
import static ru.cynelin.edo.cis.Status.INTRODUCED;
import static ru.cynelin.edo.cis.Status.INTRODUCED_RETURNED;
import static ru.cynelin.edo.cis.Status.RETIRED;
import static ru.cynelin.edo.cis.Status.UNREACHABLE;
import static ru.cynelin.start.catalog.GoodsAttribute.PIECE_PRODUCT;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.BarcodeEntity;
import ru.vallera.pos.catalog.ProductClothesEntity;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductMarkedEntity;
import ru.vallera.pos.catalog.ProductMilkEntity;
import ru.vallera.pos.catalog.ProductPieceEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.egais.TareData;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.ValidateInOISMMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.MeasureType;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.ScannerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.EventManager.BarcodeEventBlock;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.EnterTareVolumeScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.ErrorOnAddProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductParams;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.marked.EnterVeterinaryDataScenario;
import ru.vallera.viki.core.scenarios.purchase.products.marked.ExpireDurationScenario;
import ru.vallera.viki.core.scenarios.purchase.products.marked.SaveCRPTReportScenario;
import ru.vallera.viki.core.scenarios.purchase.products.marked.ScanMarkedBarcodeScenario;
import ru.vallera.viki.core.scenarios.purchase.products.marked.ValidateMarkCodeParam;
import ru.vallera.viki.core.scenarios.purchase.products.marked.ValidateMarkCodeScenario;
import ru.vallera.viki.core.scenarios.settings.rutoken.RutokenSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.edo.MarkCodeType;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.edo.cis.Status;
import ru.cynelin.localcrpt.exception.ConfiguredLocalCRPTDatabaseException;
import ru.cynelin.server.crpt.CRPTReportData;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.server.exceptions.NeedShortTokenException;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.server.crpt.CRPTConnector;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

/**
 * Also implements SimpleModeDetector, whose isCanSimpleMode is used by isSimpleSale to choose the
 * validation mode.
 */
public class ScanMarkedBarcodeScenarioImpl implements ScanMarkedBarcodeScenario, SimpleModeDetector {

	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Context of the latest executeSynced run; the public callbacks do nothing while it is null
	 * and otherwise act on whatever context was set last.
	 */
	private final AtomicReference<CheckContext> activeContext = new AtomicReference<>();

	@UI private DialogManager dialogManager;
	@UI private PurchaseManager purchaseManager;

	@Use private NotFoundProductScenario notFoundProductScenario;
	@Use private ErrorOnAddProductScenario errorOnAddProductScenario;
	@Use private ValidateMarkCodeScenario validateMarkCodeScenario;
	@Use private EnterTareVolumeScenario enterTareVolumeScenario;
	@Use private SaveCRPTReportScenario saveCRPTReportScenario;
	@Use private RutokenSettingsScenario rutokenSettingsScenario;
	@Use private ExpireDurationScenario expireDurationScenario;
	@Use private EnterVeterinaryDataScenario enterVeterinaryData;

	/**
	 * The five service fields are assigned by callbacks in init when their beans become available;
	 * the settings fields below are read once in init.
	 */
	private StartCatalogService catalog;
	private CheckService cs;
	private FiscalPrinter fp;
	private CRPTConnector crpt;
	private VikiUserService users;
	private EdoSettings edoSettings;
	private EgaisSettings egaisSettings;
	private CashSettings cashSettings;
	private ScannerSettings scannerSettings;

	/**
	 * Registers assignment callbacks for the five services and reads the four settings objects
	 * once, so later changes to those settings objects are seen only if SettingsManager returns
	 * shared instances.
	 */
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, t -> this.cs = t);
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, it -> catalog = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		VikiBundleManager.getBeanWhenAvailable(CRPTConnector.class, it -> crpt = it);
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> users = it);
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
		egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
		cashSettings = SettingsManager.getSettings(CashSettings.class);
		scannerSettings = SettingsManager.getSettings(ScannerSettings.class);
	}

	@Override
	public void executeSynced(ProductHandler productHandler) {
		// useFfd12 falls back to false when fp has not been set yet.
		CheckContext context = new CheckContext(productHandler, Optional.ofNullable(fp).map(it -> it.getInfo().useFfd12()).orElse(false));
		// Stored before any early return, so the barcode callbacks and isBarcodeCheckInProgress
		// see this run even when it completes at once.
		activeContext.set(context);
		// Non-marked products, open tare without useFfd12, and packaging are all completed with
		// the product unchanged and no mark code.
		if (!context.product.isMarked()) {
			if (productHandler.isTareOpen()) {
				productHandler.setQuantity(null);
			}
			completeScenario(context, context.product);
			return;
		}
		if (productHandler.isTareOpen() && !context.useFfd12) {
			completeScenario(context, context.product);
			return;
		}
		if (productHandler.isPackaging()) {
			completeScenario(context, context.product);
			return;
		}
		setCanSkipMarkCode(context);
		// Sets the "no mark" variant of the goods attribute for now;
		// completeWithScannedMarkedBarcode later switches it to the "with mark" variant once a
		// code is attached.
		setGoodsAttributeIfFfd12(context, false);

		PurchaseEntity check = cs.getCheck();

		// Unpacked marked goods sold from an already opened tare, when marked tare is enabled: the
		// mark code is taken from the opened tare looked up by check id (null without a check) and
		// tap, not from a scan.
		if (!productHandler.isTareOpen() && context.product.isMarked() && context.product.isUnpacked() && egaisSettings.isUseMarkedTare()) {
			TareData tareData = catalog.getOpenedTare(check != null ? check.getId() : null, productHandler.getTap());
			if (tareData == null) {
				blockBarcodeEvents("OPEN_TARE_NOT_FOUND");
				dialogManager.showDialog(warningTareDialog(
						V.L("Purchase.OpenTare.Absent"),
						V.L("Purchase.OpenTare.Execute"),
						() -> checkPurchaseAndComplete(context)
				));
				return;
			}
			// Quantity already sold in this check from the same tare: the sum of qnty over spirits
			// positions whose valid excise barcode equals the tare's mark code. For example,
			// positions of 500 and 250 give 750; with no check it is 0.
			long amountInCheck = (check == null) ? 0 : check.getPositions().stream()
					.filter(p -> p instanceof PositionSpiritsEntity)
					.filter(p -> EdoUtils.isValid(p.getExciseBarcode()))
					.filter(p -> StringUtils.equals(tareData.getMarkCode(), p.getExciseBarcode()))
					.mapToLong(PositionEntity::getQnty)
					.sum();
			// Checked here because this branch returns before the general check further down.
			if (maxMarkCodesExceed(context)) {
				return;
			}
			var parsedExcise = ParsedExciseBarcode.of(tareData.getMarkCode());
			// For groups that are neither beer nor autofluids, the item is sold as a piece product
			// with collapsible, editable quantity, and only the tare's stored expiry date is
			// checked; no CIS request is made.
			if (tareData.getGroup().isNotBeer() && tareData.getGroup().isNotAutofluids()) {
				productHandler.setCollapsableAndCanChangeQuantity(true);
				context.product.setGoodsAttribute(GoodsAttribute.PIECE_PRODUCT);
				// A fresh CISInfo carrying only the tare's expiry date is enough for
				// validateExpire, which reads just the date and status; checkParameters is false.
				validateExpire(context, new CISInfo().setExpireDate(tareData.getExpire()), parsedExcise, false, () -> completeScenario(context, context.product));
				return;
			}
			// Otherwise the tare's CIS info is fetched and its remaining amount reconciled with
			// what the check already holds.
			validateCisInfo(context, parsedExcise, false, cisInfo -> {
				if (cisInfo != null && cisInfo.getLeftUnitCount() != null) {
					// Example: left unit count 2000 with 750 already in the check gives 1250; if
					// the tare had 1500 left, Math.min keeps 1250. The result can go negative.
					long leftAmount = cisInfo.getLeftUnitCount() - amountInCheck;
					tareData.setLeftAmount(Math.min(tareData.getLeftAmount(), leftAmount));
				}
				completeMarkedAlcohol(context, cisInfo, parsedExcise, amountInCheck, tareData);
			});
			return;
		}
		// Resolution order for the mark code: the product's own excise barcode, then a code
		// already used in the open check, then for piece products a marked EAN among the product's
		// barcodes.
		String markCode = context.product.getExciseBarcode();
		if (markCode == null) {
			if (check != null) {
				// Partially marked goods reuse the mark code of a same-item position that still
				// has room, meaning partial amount below partial content. For example, an amount
				// of 4 out of 10 qualifies. Such a code goes straight to complete, skipping every
				// validation step.
				if (context.product.getPartialContent() != null) {
					markCode = check.getPositions().stream()
							.filter(p -> StringUtils.equals(p.getItem(), context.product.getItem()) && ObjectUtils.allNotNull(p.getPartialAmount(), p.getPartialContent()) && p.getPartialAmount() < p.getPartialContent())
							.map(PositionEntity::getExciseBarcode)
							.filter(Objects::nonNull)
							.findFirst()
							.orElse(null);
					if (markCode != null) {
						complete(context, null, ParsedExciseBarcode.of(markCode));
						return;
					}
				} else {
					// Non-partial goods reuse a marked EAN already used for the same item; unlike
					// the partial case, this code still goes through onMarkedBarcode below and is
					// validated.
					markCode = check.getPositions().stream()
							.filter(p -> ParsedExciseBarcode.isMarkedEanBarcode(p.getExciseBarcode()) && StringUtils.equals(p.getItem(), context.product.getItem()))
							.map(PositionEntity::getExciseBarcode)
							.filter(Objects::nonNull)
							.findFirst().orElse(null);

				}
			}
			if (markCode == null && (context.product instanceof ProductPieceEntity)) {
				markCode = context.product.getBarcodes().stream()
						.filter(BarcodeEntity::isBarcode)
						.map(BarcodeEntity::getBarCode)
						.filter(ParsedExciseBarcode::isMarkedEanBarcode)
						.findFirst().orElse(null);
			}
		}
		// Refuses to start while the saved results count is at its limit, before any scan or
		// validation begins.
		if (maxMarkCodesExceed(context)) {
			return;
		}
		if (markCode != null) {
			onMarkedBarcode(context, ParsedExciseBarcode.of(markCode));
		} else {
			// This block still lets the expected mark code through. It is kept in the context so
			// that any later completion or validation step closes it, and setExpectedBarcodeBlock
			// closes a block left by an earlier call.
			context.setExpectedBarcodeBlock(acquireBarcodeEventBlockAllowingExpectedBarcode("MARK_CODE_REQUIRED"));
			// The first action aborts the scenario; the second, labelled differently for refunds,
			// skips the mark code and is passed as null, which removes it, when skipping is not
			// allowed.
			dialogManager.showDialog(warnRequiredMarkedExcise(
					context.product.getName(),
					context.product.getDiscriminator(),
					context.isRefund ? V.L("Purchase.AddPosition.MarkCodeAbsent") : V.L("Common.Buttons.Skip"),
					() -> checkPurchaseAndComplete(context),
					context.canSkipMarkCodeScan ? (() -> {
						// When skipping, the position is collapsible only for products whose
						// precision equals 1.
						productHandler.setCollapsible(context.product.getPrecision() == 1);
						productHandler.setCanChangeQuantity(true);
						if (productHandler.isTareOpen()) {
							productHandler.setQuantity(null);
						}
						completeScenario(context, context.product);
					}) : null
			));
			// Signals that the scenario now waits for a scan, which arrives through
			// onMarkedBarcode or onIsNotExciseBarcode.
			onBarcodeScenarioReady();
		}
	}

	/**
	 * Returns true and shows an alert once getSavedResultsCount() of the OISM status reaches 128;
	 * callers must return immediately on true because the dialog's only action aborts the
	 * scenario.
	 */
	private boolean maxMarkCodesExceed(CheckContext context) {
		if (fp.getOISMStatus().getSavedResultsCount() >= 128) {
			blockBarcodeEvents("MAX_MARK_CODES_EXCEEDED");
			dialogManager.showDialog(alertMaxMarkCodesExceed(() -> checkPurchaseAndComplete(context)));
			return true;
		}
		return false;
	}

	/**
	 * Finishes an open-tare alcohol sale; if a position with the same mark code is already in the
	 * check, its tag_2106 and validation message are copied onto the product after
	 * doCompleteMarkedAlcohol returns.
	 */
	private void completeMarkedAlcohol(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise, long amountInCheck, TareData tareData) {
		PurchaseEntity check = cs.getCheck();
		if (check != null) {
			PositionEntity existentPos = check.getPositions().stream()
					.filter(pos -> StringUtils.equals(pos.getExciseBarcode(), parsedExcise.getBarcode()))
					.findFirst()
					.orElse(null);
			if (existentPos != null) {
				doCompleteMarkedAlcohol(context, cisInfo, amountInCheck, tareData);
				context.product.setTag_2106(existentPos.getTag_2106());
				context.product.setValidationMessage(existentPos.getValidationMessage());
				return;
			}
		}
		doCompleteMarkedAlcohol(context, cisInfo, amountInCheck, tareData);
	}

	/**
	 * With tare rest control enabled, refuses a quantity larger than the tare's remaining amount.
	 * For example, 300 left with 500 requested shows a warning whose only action aborts; otherwise
	 * the tare's mark code is attached and the sale completes.
	 */
	private void doCompleteMarkedAlcohol(CheckContext context, CISInfo cisInfo, long amountInCheck, TareData tareData) {
		Long leftAmount = tareData.getLeftAmount();
		if (egaisSettings.isControlTareRest() && ObjectUtils.allNotNull(leftAmount, context.productHandler.getQuantity()) && leftAmount < context.productHandler.getQuantity()) {
			var inCheck = BigDecimalConverter.toString(amountInCheck, 3, 1, 3);
			var measureCode = context.product.getMeasureCode();
			var information = "";
			if (users.checkUserRight(VikiRight.TAPS_VIEW)) {
				// Users with the TAPS_VIEW right see the figures. The first amount is clamped at
				// zero, so -50 shows as 0, while the second shows the raw value; users without
				// that right get a generic message.
				information = V.L("Purchase.OpenTare.Left", BigDecimalConverter.toString(Math.max(0, leftAmount), 3, 1, 3), measureCode, BigDecimalConverter.toString(leftAmount, 3, 1, 3), measureCode);
				if (amountInCheck > 0) {
					information += "\n" + V.L("Purchase.OpenTare.Left.InCheck", inCheck, measureCode);
				}
			} else {
				information = V.L("Purchase.OpenTare.Left.Hidden");
			}
			blockBarcodeEvents("OPEN_TARE_QUANTITY_WARNING");
			dialogManager.showDialog(warningTareDialog(information, V.L("Purchase.OpenTare.Execute"), () -> checkPurchaseAndComplete(context)));
			return;
		}
		// The tare's mark code becomes the product's excise barcode, overriding anything set
		// earlier.
		context.product.setExciseBarcode(tareData.getMarkCode());
		context.productHandler.setCollapsableAndCanChangeQuantity(true);
		completeWithScannedMarkedBarcode(context, cisInfo, ParsedExciseBarcode.of(tareData.getMarkCode()));
	}

	/**
	 * Refunds may always skip the mark code; sales use the per-category setting for tobacco, shoes
	 * or all other products.
	 */
	private void setCanSkipMarkCode(CheckContext context) {
		if (context.isRefund) {
			context.canSkipMarkCodeScan = true;
		} else if (context.product instanceof ProductTobaccoEntity) {
			context.canSkipMarkCodeScan = edoSettings.isCanSkipMarkCodeScanTobacco();
		} else if (context.product instanceof ProductShoesEntity) {
			context.canSkipMarkCodeScan = edoSettings.isCanSkipMarkCodeScanShoes();
		} else {
			context.canSkipMarkCodeScan = edoSettings.isCanSkipMarkCodeScanOther();
		}
	}

	/**
	 * Has an effect only when useFfd12 is set. Excise is tested before marked, so a product that
	 * is both gets an excise attribute; products that are neither get PIECE_PRODUCT. Passing true
	 * also forces the marked flag.
	 */
	private void setGoodsAttributeIfFfd12(CheckContext context, boolean hasExciseBarcode) {
		if (context.useFfd12) {
			GoodsAttribute attribute = PIECE_PRODUCT;
			if (context.product.isExcise()) {
				attribute = getGoodsAttributeForExciseProduct(hasExciseBarcode);
			} else if (context.product.isMarked()) {
				attribute = getGoodsAttributeForMarkedProduct(hasExciseBarcode);
			}
			context.product.setGoodsAttribute(attribute);
			if (hasExciseBarcode) {
				context.product.setMarked(true);
			}
		}
	}

	private GoodsAttribute getGoodsAttributeForExciseProduct(boolean hasExciseBarcode) {
		return hasExciseBarcode ? GoodsAttribute.EXCISE_WITH_MARK : GoodsAttribute.EXCISE_NO_MARK;
	}

	private GoodsAttribute getGoodsAttributeForMarkedProduct(boolean hasExciseBarcode) {
		return hasExciseBarcode ? GoodsAttribute.MARKED_WITH_MARK : GoodsAttribute.MARKED_NO_MARK;
	}

	/**
	 * Отсканирована упрощенная маркировка обуви для обувного товара
	 */
	private boolean isShoesSimpleMarkingExcise(CheckContext context, String barcode) {
		// A null parse result counts as false through the Optional.
		return context.product instanceof ProductShoesEntity && Optional.ofNullable(ParsedExciseBarcode.of(barcode)).map(ParsedExciseBarcode::isShoesSimpleMarkingExcise).orElse(false);
	}

	/**
	 * Entry point for a scanned barcode that is not an excise code; it is ignored when no run is
	 * active.
	 */
	@Override
	public void onIsNotExciseBarcode(String barcode) {
		CheckContext context = activeContext.get();
		if (context == null) {
			return;
		}
		onIsNotExciseBarcode(context, barcode);
	}

	/**
	 * Rejects a non-excise scan. If a validation is already running, the barcode is deferred
	 * instead of producing a dialog in the middle of that validation.
	 */
	private void onIsNotExciseBarcode(CheckContext context, String barcode) {
		if (context.validationInProgress.get()) {
			log.info("Validation in progress - barcode deferred");
			deferBarcodeEvent(barcode, false);
			return;
		}
		SimpleDialogEntity dialog;
		// The literal is compared case-insensitively. Repeated scans of it raise
		// wrongBarcodeCounter, so the first such scan passes false to the dialog and later ones
		// pass true; any other barcode resets the counter to 0.
		if (StringUtils.equalsIgnoreCase(barcode, "Scanned wrong marked code")) {
			dialog = alertExciseFromScreen(
					context.product.getName(),
					context.product.getDiscriminator(),
					context.wrongBarcodeCounter > 0,
					context.isRefund ? V.L("Purchase.AddPosition.MarkCodeAbsent") : V.L("Common.Buttons.Skip"),
					() -> checkPurchaseAndComplete(context),
					context.canSkipMarkCodeScan ? (() -> completeScenario(context, context.product)) : null
			);
			context.wrongBarcodeCounter++;
		} else {
			dialog = alertExciseNotMarkedBarcode(
					context.product.getName(),
					context.product.getDiscriminator(),
					context.isRefund ? V.L("Purchase.AddPosition.MarkCodeAbsent") : V.L("Common.Buttons.Skip"),
					() -> checkPurchaseAndComplete(context),
					context.canSkipMarkCodeScan ? (() -> completeScenario(context, context.product)) : null
			);
			context.wrongBarcodeCounter = 0;
		}
		// Events are blocked only after the dialog is built, immediately before it is shown; the
		// dialog's actions then abort or skip.
		blockBarcodeEvents("INVALID_MARK_CODE_WARNING");
		dialogManager.showDialog(dialog);
	}

	@Override
	public void onMarkedBarcode(String barcode) {
		onMarkedBarcode(ParsedExciseBarcode.of(barcode));
	}

	@Override
	public void onMarkedBarcode(ParsedExciseBarcode parsedExcise) {
		CheckContext context = activeContext.get();
		if (context == null) {
			return;
		}
		onMarkedBarcode(context, parsedExcise);
	}

	/**
	 * For keyboard input with the warning enabled, asks for confirmation first. Confirming
	 * processes the code; cancelling releases any reservation for that barcode, restores the
	 * dialog that was showing, and signals readiness again. Both paths close the block in finally,
	 * so it is released even if the continuation throws.
	 */
	@Override
	public void onMarkedBarcode(ParsedExciseBarcode parsedExcise, boolean fromKeyboard) {
		if (fromKeyboard && scannerSettings.isShowKeyboardWarning()) {
			Entity<?, ?, ?> dialog = dialogManager.getCurrentDialog();
			var keyboardWarningBlock = acquireBarcodeEventBlock("KEYBOARD_MARK_CODE_CONFIRMATION");
			dialogManager.showDialog(getKeyboardScannerWarning(
					scannerSettings::setHideKeyboardWarning,
					() -> {
						try {
							onMarkedBarcode(parsedExcise);
						} finally {
							keyboardWarningBlock.close();
						}
					},
					() -> {
						try {
							CheckContext context = activeContext.get();
							if (context != null) {
								context.releaseReservation(parsedExcise.getOriginalBarcode());
							}
							if (dialog != null) {
								dialogManager.showDialog(dialog);
							}
							onBarcodeScenarioReady();
						} finally {
							keyboardWarningBlock.close();
						}
					}
			));
			return;
		}
		onMarkedBarcode(parsedExcise);
	}

	private void onMarkedBarcode(CheckContext context, ParsedExciseBarcode parsedExcise) {
		// Admits the code if it matches a reservation made by tryReserveBarcodeCheck, which
		// already set validationInProgress, or if the flag can be switched from false to true now.
		// Anything else is deferred, so only one code is validated at a time.
		if (!context.consumeReservation(parsedExcise.getOriginalBarcode()) && !context.validationInProgress.compareAndSet(false, true)) {
			log.info("Validation in progress - barcode deferred");
			deferBarcodeEvent(parsedExcise.getOriginalBarcode(), false);
			return;
		}
		context.wrongBarcodeCounter = 0;
		// Marked and milk products accept only DataMatrix codes, clothes accept DataMatrix or
		// FURS, and other products with an open tare reject a code whose tare is already opened.
		if (context.product instanceof ProductMarkedEntity || context.product instanceof ProductMilkEntity) {
			if (parsedExcise.getMarkCodeType() != MarkCodeType.DataMatrix) {
				// The flag is cleared before calling onIsNotExciseBarcode; otherwise that method
				// would see a validation in progress and defer the barcode instead of showing the
				// rejection.
				context.validationInProgress.set(false);
				onIsNotExciseBarcode(context, parsedExcise.getOriginalBarcode());
				context.closeExpectedBarcodeBlock();
				return;
			}
		} else if (context.product instanceof ProductClothesEntity) {
			if (parsedExcise.getMarkCodeType() != MarkCodeType.DataMatrix && parsedExcise.getMarkCodeType() != MarkCodeType.FURS) {
				context.validationInProgress.set(false);
				onIsNotExciseBarcode(context, parsedExcise.getOriginalBarcode());
				context.closeExpectedBarcodeBlock();
				return;
			}
		} else if (context.productHandler.isTareOpen() && catalog.tareAlreadyOpened(parsedExcise.getOriginalBarcode())) {
			context.validationInProgress.set(false);
			blockBarcodeEvents("MARK_CODE_ALREADY_USED");
			context.closeExpectedBarcodeBlock();
			dialogManager.showDialog(makeExciseDialog(
					context.product.getName(),
					context.product.getDiscriminator(),
					V.L("Purchase.OpenTare.AlreadyOpened.MarkCode"),
					V.L("Purchase.AddPosition.ScanMarkedExciseAgain"),
					() -> checkPurchaseAndComplete(context)
			));
			return;
		}

		continueProcessMarkedBarcode(context, parsedExcise);
	}

	/**
	 * Duplicate checks apply only to products without partial content, since a partial mark code
	 * is meant to be shared by several positions of the check.
	 */
	private void continueProcessMarkedBarcode(CheckContext context, ParsedExciseBarcode parsedExcise) {
		PurchaseEntity check = cs.getCheck();
		if (context.product.getPartialContent() == null) {
			// A code already in this check can only be aborted; no continue action is offered.
			if (EdoUtils.isExciseExistsInPurchase(check, parsedExcise.getBarcode())) {
				blockBarcodeEvents("MARK_CODE_ALREADY_IN_PURCHASE");
				context.closeExpectedBarcodeBlock();
				dialogManager.showDialog(
						alertMarkedExciseAlreadyScan(
								context.product.getName(),
								context.product.getDiscriminator(),
								() -> checkPurchaseAndComplete(context)
						)
				);
				return;
			}
			// A code refused by isAllowMarked, meaning already used in another purchase, offers
			// continuing anyway; that action, wrapped by the block's releaseAfter, runs the same
			// CIS validation as the normal path.
			if (!cs.isAllowMarked(parsedExcise, context.isRefund)) {
				var barcodeBlock = acquireBarcodeEventBlock("MARK_CODE_ALREADY_USED");
				context.closeExpectedBarcodeBlock();
				dialogManager.showDialog(alertMarkedExciseAlreadyScanInOtherPurchase(
						context.product.getName(),
						context.product.getDiscriminator(),
						context.isRefund,
						() -> checkPurchaseAndComplete(context),
						barcodeBlock.releaseAfter(() -> validateCisInfo(context, parsedExcise, !context.productHandler.isTareOpen(), cisInfo -> complete(context, cisInfo, parsedExcise)))
				));
				return;
			}
		}
		context.closeExpectedBarcodeBlock();
		// checkParameters is true except for an open tare, where getCisInfo must query regardless
		// of the code type and settings.
		validateCisInfo(context, parsedExcise, !context.productHandler.isTareOpen(), cisInfo -> complete(context, cisInfo, parsedExcise));
	}

	/**
	 * Obtains CIS info and starts the validation chain. Null info goes straight to validateInFN;
	 * an open tare goes through the group and amount checks; otherwise the veterinary data
	 * scenario must return true to continue, and anything else ends the run with no product.
	 */
	private void validateCisInfo(CheckContext context, ParsedExciseBarcode parsedExcise, boolean checkParameters, Consumer<CISInfo> onComplete) {
		try {
			context.validationInProgress.set(true);
			CISInfo cisInfo = getCisInfo(context, parsedExcise, checkParameters);
			if (cisInfo == null) {
				validateInFN(context, null, parsedExcise, () -> onComplete.accept(null));
				return;
			}
			if (context.productHandler.isTareOpen()) {
				validateMixCRPTGroups(context, cisInfo, parsedExcise);
				return;
			}
			if (enterVeterinaryData.runWith(cisInfo).orElse(false)) {
				validateBlocked(context, cisInfo, parsedExcise, checkParameters, () -> validateInFN(context, cisInfo, parsedExcise, () -> onComplete.accept(cisInfo)));
				return;
			}
			completeScenario(context, null);
		} catch (NeedShortTokenException e) {
			// A short token is needed: the dialog offers abort, a retry that re-enters this method
			// with the same callback, and, for users with the SETTINGS right, token settings
			// followed by a retry.
			var barcodeBlock = acquireBarcodeEventBlock("SHORT_TOKEN_DECISION_REQUIRED");
			dialogManager.showDialog(
					warnNeedShortToken(
							V.L("Purchase.OpenTare.Error.CheckMarkCode"),
							e.getMessage(), () -> checkPurchaseAndComplete(context),
							barcodeBlock.releaseAfter(() -> validateCisInfo(context, parsedExcise, checkParameters, onComplete)),
							users.checkUserRight(VikiRight.SETTINGS) ? barcodeBlock.releaseAfter(() -> {
								rutokenSettingsScenario.run();
								validateCisInfo(context, parsedExcise, checkParameters, onComplete);
							}) : null
					));
		} catch (CRPTException e) {
			// A CRPT error may be skipped only when e.canSkip() is true; skipping continues with
			// validateInFN without CIS info and then complete.
			showValidateCISWarning(
					context,
					"CRPT_CHECK_ERROR",
					e instanceof ConfiguredLocalCRPTDatabaseException ? V.L("Settings.CRPTLocalModuleInitError") : V.L("Purchase.OpenTare.Error.CheckMarkCode"),
					e.getMessage(),
					e.getReportData(),
					e.canSkip() ? (() -> validateInFN(context, null, parsedExcise, () -> complete(context, null, parsedExcise))) : null
			);
		} catch (Exception e) {
			// Any other failure allows only aborting.
			blockBarcodeEvents("MARK_CODE_CHECK_ERROR");
			dialogManager.showDialog(getErrorGotItBad(
					V.L("Purchase.OpenTare.Error.CheckMarkCode"),
					e.getMessage(),
					() -> checkPurchaseAndComplete(context)
			));
		}
	}

	/**
	 * The double negation means "any position differs": opening a tare is refused if any position
	 * in the check has a CRPT product group different from the tare's.
	 */
	private void validateMixCRPTGroups(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise) {
		PurchaseEntity check = cs.getCheck();
		if (check != null && !check.getPositions().stream().noneMatch(p -> p.getProduct().getCrptProductGroup() != cisInfo.getProductGroup())) {
			blockBarcodeEvents("INCOMPATIBLE_CRPT_GROUP");
			dialogManager.showDialog(getErrorGotItBad(DialogImage.SCAN_QR,
					V.L("Dialogs.Error"),
					"Вскрытие тары с товарами разных групп не допускается",
					cisInfo.getProductGroup().getDescription(),
					() -> checkPurchaseAndComplete(context)
			));
			return;
		}
		validateTareAmount(context, cisInfo, parsedExcise);
	}

	/**
	 * Opening a tare requires the inner unit count; if CIS info lacks it, the user enters the
	 * volume, which is converted with scale 3. Cancelling, or getting no value, aborts the run.
	 */
	private void validateTareAmount(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise) {
		if (cisInfo.getInnerUnitCount() == null) {
			var barcodeBlock = acquireBarcodeEventBlock("TARE_AMOUNT_DECISION_REQUIRED");
			dialogManager.showDialog(
					warnTareAmount(
							() -> checkPurchaseAndComplete(context),
							barcodeBlock.releaseAfter(() -> {
								enterTareVolumeScenario.runWith(context.product.getName())
										.map(tareAmount -> BigDecimalConverter.convertDoubleToLong(tareAmount, 3))
										.ifPresent(cisInfo::setInnerUnitCount);
								if (cisInfo.getInnerUnitCount() == null ) {
									checkPurchaseAndComplete(context);
									return;
								}
								validateTareExpireDuration(context, cisInfo, parsedExcise, () -> validateInFN(context, cisInfo, parsedExcise, () -> complete(context, cisInfo, parsedExcise)));
							})
					)
			);
		} else {
			validateTareExpireDuration(context, cisInfo, parsedExcise, () -> validateInFN(context, cisInfo, parsedExcise, () -> complete(context, cisInfo, parsedExcise)));
		}
	}

	/**
	 * When an expiration duration is required and missing, it is asked for and an empty answer
	 * aborts; blocking, status, owner and expiry checks then run with checkParameters false.
	 */
	private void validateTareExpireDuration(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise, Runnable onComplete) {
		if (cisInfo.getExpirationDuration() == null && cisInfo.isExpireDurationRequired()) {
			cisInfo.setExpirationDuration(expireDurationScenario.run().orElse(null));
			if (cisInfo.getExpirationDuration() == null) {
				checkPurchaseAndComplete(context);
				return;
			}
		}
		validateBlocked(context, cisInfo, parsedExcise, false, () -> validateInFN(context, cisInfo, parsedExcise, onComplete));
	}

	/**
	 * Shows a validation warning under a block named by queueClearReason. Skip appears only for a
	 * non-null onSkip, wrapped by the block's releaseAfter; the report button appears only when
	 * report data exists, and its caption falls back to a default.
	 */
	private void showValidateCISWarning(CheckContext context, String queueClearReason, String title, String message, CRPTReportData reportData, Runnable onSkip) {
		var barcodeBlock = acquireBarcodeEventBlock(queueClearReason);
		dialogManager.showDialog(warnValidateCIS(
				title,
				message,
				reportData != null ? reportData.getButtonCaption() : V.L("Common.Buttons.CynelinReport"),
				() -> checkPurchaseAndComplete(context),
				onSkip != null ? barcodeBlock.releaseAfter(onSkip) : null,
				reportData != null ? (() -> makeReport(reportData)) : null
		));
	}

	/**
	 * Saves the report and then shows again the dialog that was current before, even if saving
	 * throws, so the warning stays on screen.
	 */
	private void makeReport(CRPTReportData reportData) {
		Entity<?, ?, ?> dialog = dialogManager.getCurrentDialog();
		try {
			saveCRPTReportScenario.runWith(reportData);
		} finally {
			dialogManager.showDialog(dialog);
		}
	}

	/**
	 * Codes checked offline and not blocked skip the status and owner checks and go straight to
	 * expiry. A blocked code with checking on sale enabled gets a warning without a skip action;
	 * every other case goes through validateStatus.
	 */
	private void validateBlocked(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise, boolean checkParameters, Runnable onComplete) {
		if (cisInfo.isCheckedOffline() && !cisInfo.isBlocked()) {
			validateExpire(context, cisInfo, parsedExcise, checkParameters, onComplete);
		} else if (crpt.isCheckMarkCodeOnSale() && cisInfo.isBlocked()) {
			showValidateCISWarning(context, "REGULATOR_BLOCKED", V.L("Dialogs.Attention"), cisInfo.getBlockedDescription(), cisInfo.getReportData(), null);
		} else {
			validateStatus(context, cisInfo, parsedExcise, checkParameters, onComplete);
		}
	}

	private void validateStatus(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise, boolean checkParameters, Runnable onComplete) {
		Status status;
		// status is assigned only when checking on sale is enabled, because of short-circuit
		// evaluation, which is why it is declared outside the condition.
		if (crpt.isCheckMarkCodeOnSale() && (status = cisInfo.getStatus()) != null) {
			if (fp.isFoodService() && cashSettings.isNotWriteoffOnSale()) {
				// Отключения списания товара при каждой продаже ЭАН кода
				validateOwner(context, cisInfo, parsedExcise, checkParameters, onComplete);
				return;
			}
			if (context.isRefund) {
				// Refunds use isIncompatible(false) and sales use isIncompatible(true); Belarus
				// codes are exempt. An UNREACHABLE status shows its own description and the CIS
				// error message instead of the wrong-status text.
				if (status.isIncompatible(false) && !parsedExcise.isBelarus()) {
					showValidateCISWarning(
							context,
							"INCOMPATIBLE_MARK_STATUS",
							status == UNREACHABLE ? status.getDescription() : V.L("Dialogs.Attention"),
							status == UNREACHABLE ? cisInfo.getErrorMessage() : format(V.L("Purchase.AddPosition.Error.WrongStatus.Refund"), status.getDescription(), RETIRED.getDescription()),
							cisInfo.getReportData(),
							edoSettings.isCanSkipCheckMarkCodeOnSale() ? (() -> validateOwner(context, cisInfo, parsedExcise, checkParameters, onComplete)) : null
					);
					return;
				}
			} else {
				if (status.isIncompatible(true) && !parsedExcise.isBelarus()) {
					showValidateCISWarning(
							context,
							"INCOMPATIBLE_MARK_STATUS",
							status == UNREACHABLE ? status.getDescription() : V.L("Dialogs.Attention"),
							status == UNREACHABLE ? cisInfo.getErrorMessage() : format(V.L("Purchase.AddPosition.Error.WrongStatus.Sale"), status.getDescription(), INTRODUCED.getDescription(), INTRODUCED_RETURNED.getDescription()),
							cisInfo.getReportData(),
							edoSettings.isCanSkipCheckMarkCodeOnSale() ? (() -> validateOwner(context, cisInfo, parsedExcise, checkParameters, onComplete)) : null
					);
					return;
				}
			}
		}
		validateOwner(context, cisInfo, parsedExcise, checkParameters, onComplete);
	}

	/**
	 * The owner check runs only when enabled and not for Belarus codes; a mismatch can be skipped,
	 * which continues to the expiry check, only when skipping checks on sale is allowed.
	 */
	private void validateOwner(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise, boolean checkParameters, Runnable onComplete) {
		if (edoSettings.isCheckMarkCodeOwner() && !cisInfo.isOwner() && !parsedExcise.isBelarus()) {
			showValidateCISWarning(
					context,
					"MARK_OWNER_MISMATCH",
					V.L("Dialogs.Attention"),
					V.L("Purchase.AddPosition.Error.WrongINN"),
					cisInfo.getReportData(),
					edoSettings.isCanSkipCheckMarkCodeOnSale() ? (() -> validateExpire(context, cisInfo, parsedExcise, checkParameters, onComplete)) : null
			);
		} else {
			validateExpire(context, cisInfo, parsedExcise, checkParameters, onComplete);
		}
	}

	/**
	 * Refunds skip the expiry check entirely. The check applies only when checking on sale is
	 * enabled and the product asks for it for this date.
	 */
	private void validateExpire(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise, boolean checkParameters, Runnable onComplete) {
		if (context.isRefund) {
			onComplete.run();
			return;
		}
		var expireDate = cisInfo.getExpireDate();
		if (crpt.isCheckMarkCodeOnSale() && context.product.isCheckExpire(expireDate)) {
			// Known status but no expiry date: the user can abort, re-run the whole CIS validation
			// (which ends in complete, not in this onComplete), or accept and continue.
			if (cisInfo.getStatus() != null && expireDate == null) {
				var reportData = cisInfo.getReportData();
				var barcodeBlock = acquireBarcodeEventBlock("MARK_EXPIRED");
				dialogManager.showDialog(warnManualValidateExpire(
						() -> checkPurchaseAndComplete(context),
						() -> validateCisInfo(context, parsedExcise, checkParameters, ci -> complete(context, ci, parsedExcise)),
						barcodeBlock.releaseAfter(onComplete),
						reportData != null ? reportData.getButtonCaption() : V.L("Common.Buttons.CynelinReport"),
						reportData != null ? (() -> makeReport(reportData)) : null
				));
			} else if (expireDate.isBefore(Now.localDateTime())) {
				showValidateCISWarning(
						context,
						"MARK_EXPIRED",
						expireDate.format(Pattern.DDMMYYYY_dots.formatter()),
						V.L("Purchase.AddPosition.Error.Expired"),
						cisInfo.getReportData(),
						edoSettings.isCanSkipCheckMarkCodeOnSale() ? onComplete : null
				);
			} else {
				onComplete.run();
			}
		} else {
			onComplete.run();
		}
	}

	private void validateInFN(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise, Runnable onComplete) {
		// Sold codes are refused; otherwise quantity, remaining quantity, expiry date and duration
		// are taken from CIS info, and a duration of 72 becomes Duration.ofHours(72).
		if (context.productHandler.isTareOpen()) {
			// ФН для валидации не используется - вскрытие тары либо разрешено, либо нет.
			if (cisInfo != null) {
				if (cisInfo.isSold()) {
					blockBarcodeEvents("MARK_CODE_ALREADY_SOLD");
					dialogManager.showDialog(getErrorGotItBad(
							V.L("Purchase.OpenTare.Error.CheckMarkCode"),
							V.L("Purchase.OpenTare.Sold"),
							() -> checkPurchaseAndComplete(context)
					));
					return;
				}
				context.productHandler.setQuantity(cisInfo.getInnerUnitCount());
				context.productHandler.setLeftQuantity(cisInfo.getLeftUnitCount());
				context.productHandler.setTareExpirationDate(cisInfo.getExpireDate());
				if (cisInfo.getExpirationDuration() != null) {
					context.productHandler.setExpirationDuration(Duration.ofHours(cisInfo.getExpirationDuration()));
				}
			} else if (Optional.ofNullable(context.productHandler.getProduct()).filter(p -> p instanceof ProductSpiritsEntity).isPresent()) {
				var hours = expireDurationScenario.run().orElse(null);
				if (hours == null) {
					checkPurchaseAndComplete(context);
					return;
				}
				context.productHandler.setExpirationDuration(Duration.ofHours(hours));
			}
			onComplete.run();
			return;
		}
		// Quantity defaults to 1000 when unset. Partial content comes from the inner unit count
		// for beer codes, otherwise from the product. A 14-character original code, or a simple
		// sale, uses NOT_CHECK; all others use STANDARD_CHECK.
		var validateResult = validateMarkCodeScenario.runWith(
				new ValidateMarkCodeParam(
						parsedExcise,
						ObjectUtils.defaultIfNull(context.productHandler.getQuantity(), 1000L),
						Optional.ofNullable(cisInfo).filter(CISInfo::isBeer).map(CISInfo::getInnerUnitCount).map(Long::intValue).orElse(context.product.getPartialContent()),
						MeasureType.ofCode(context.product.getMeasureCode()).getTag(),
						context.product.getCrptProductGroup(),
						(StringUtils.length(parsedExcise.getOriginalBarcode()) != 14 && !isSimpleSale(context)) ?
								ValidateInOISMMode.STANDARD_CHECK :
								ValidateInOISMMode.NOT_CHECK,
						context.isRefund
				)).orElse(null);
		// An empty validation result ends the run with no product.
		if (validateResult == null) {
			completeScenario(context, null);
			return;
		}
		// tag_2106 and the validation message are copied only for non-negative tag values.
		if (validateResult.getTag_2106() >= 0) {
			context.product.setTag_2106(validateResult.getTag_2106());
			context.product.setValidationMessage(validateResult.getValidationMessage());
		}
		onComplete.run();
	}

	/**
	 * An open tare always counts as a simple sale; otherwise the SimpleModeDetector decides from
	 * the check, the printer info and the product.
	 */
	private boolean isSimpleSale(CheckContext context) {
		if (context.productHandler.isTareOpen()) {
			return true;
		}
		return isCanSimpleMode(cs.getCheck(), fp.getInfo(), context.product);
	}

	/**
	 * With checkParameters, non-DataMatrix codes and setups with both checks off return null
	 * without any request. A request is made only when checking on sale is enabled or a tare is
	 * open. hideSpinner runs in finally on every path, including when no spinner was shown.
	 */
	private CISInfo getCisInfo(CheckContext context, ParsedExciseBarcode parsedExcise, boolean checkParameters) {
		try {
			if (checkParameters) {
				if (parsedExcise.getMarkCodeType() != MarkCodeType.DataMatrix) {
					return null;
				}
				if (!(crpt.isCheckMarkCodeOnSale() || edoSettings.isCheckMarkCodeOwner())) {
					return null;
				}
			}
			CISInfo cisInfo = null;
			if (crpt.isCheckMarkCodeOnSale() || context.productHandler.isTareOpen()) {
				dialogManager.showSpinner(V.L("Purchase.AddPosition.Request"));
				cisInfo = crpt.cisInfo(cashSettings.getShopINN(), parsedExcise.getBarcode(), context.productHandler.isTareOpen(), context.product.getCrptProductGroup());
			}
			// A group returned by CIS is written to the product and to the catalog for its item.
			ofNullable(cisInfo).map(CISInfo::getProductGroup).filter(Objects::nonNull).ifPresent(crptGroup -> {
				context.product.setCrptProductGroup(crptGroup);
				catalog.updateProductCrptGroup(context.product.getItem(), crptGroup);
			});
			return cisInfo;
		} catch (CRPTException e) {
			if (!context.productHandler.isTareOpen() && e.getHttpStatus() != 401) {
				throw e;
			} else {
				throw e;
			}
		} catch (Exception e) {
			if (!context.productHandler.isTareOpen()) {
				return null;
			}
			throw e;
		} finally {
			dialogManager.hideSpinner();
		}
	}

	/**
	 * Decides whether the scanned code's product should replace the one being added. The product
	 * is kept when it has partial content, when the category settings allow skipping the catalog
	 * search, or when its own barcodes contain the code's EAN.
	 */
	private void complete(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise) {
		if (context.product.getPartialContent() != null) {
			// если частичная маркировка, то не пытаемся искать товар в каталоге по EAN
			completeWithScannedMarkedBarcode(context, cisInfo, parsedExcise);
		} else if (context.product instanceof ProductSpiritsEntity ||
				context.product instanceof ProductShoesEntity && parsedExcise.isShoes() && edoSettings.isSkipFoundShoesProductByExcise() ||
				context.product instanceof ProductTobaccoEntity && parsedExcise.isTobacco() && edoSettings.isSkipFoundTobaccoProductByExcise() ||
				context.product instanceof ProductClothesEntity && (parsedExcise.isFurs() || edoSettings.isSkipFoundOtherProductByExcise()) ||
				isTrivialProduct(context.product) && edoSettings.isSkipFoundOtherProductByExcise()) {
			completeWithScannedMarkedBarcode(context, cisInfo, parsedExcise);
		} else if (isShoesSimpleMarkingExcise(context, parsedExcise.getOriginalBarcode())) { // Обработка скана Датаматрикс для упрощенной маркировки обуви
			if (context.product.getBarcodes().stream().anyMatch(b -> StringUtils.equals(b.getBarCode(), parsedExcise.getEan()))) {
				completeWithScannedMarkedBarcode(context, cisInfo, parsedExcise);
			} else {
				dialogManager.showSpinner(V.L("Common.WaitPlease.ProductSearch"));
				final ProductEntity foundedProduct = catalog.processBarcode(parsedExcise.getBarcode());
				// For simple shoe marking, finding the same product again goes through
				// findOtherProduct; finding any other product, or none, keeps the current product.
				if (foundedProduct != null && foundedProduct.equals(context.product)) {
					findOtherProduct(context, cisInfo, foundedProduct, parsedExcise);
				} else {
					completeWithScannedMarkedBarcode(context, cisInfo, parsedExcise);
				}
			}
		} else {
			if (context.product.getBarcodes().stream().anyMatch(b -> StringUtils.equals(b.getBarCode(), parsedExcise.getEan()))) {
				completeWithScannedMarkedBarcode(context, cisInfo, parsedExcise);
			} else {
				dialogManager.showSpinner(V.L("Common.WaitPlease.ProductSearch"));
				// The catalog is searched by the full barcode, not the EAN, and the outcome is
				// resolved by findOtherProduct.
				final ProductEntity foundedProduct = catalog.processBarcode(parsedExcise.getBarcode());
				findOtherProduct(context, cisInfo, foundedProduct, parsedExcise);
			}
		}
	}

	/**
	 * True for anything that is not tobacco, shoes, clothes or spirits, so marked and milk
	 * products count as trivial here.
	 */
	private boolean isTrivialProduct(ProductEntity product) {
		if (product instanceof ProductTobaccoEntity) return false;
		if (product instanceof ProductShoesEntity) return false;
		if (product instanceof ProductClothesEntity) return false;
		if (product instanceof ProductSpiritsEntity) return false;
		return true;
	}

	/**
	 * A found marked product replaces the current one in the handler and the context, keeping the
	 * tag and message already set. A found unmarked product is an error and ends the run with no
	 * product.
	 */
	private void findOtherProduct(CheckContext context, CISInfo cisInfo, ProductEntity foundProduct, ParsedExciseBarcode parsedExcise) {
		if (foundProduct != null) {
			if (foundProduct.isMarked()) {
				foundProduct.setTag_2106(context.product.getTag_2106());
				foundProduct.setValidationMessage(context.product.getValidationMessage());
				context.productHandler.updateProduct(foundProduct, InsertType.Scanner);
				context.product = foundProduct;
				completeWithScannedMarkedBarcode(context, cisInfo, parsedExcise);
			} else {
				errorOnAddProductScenario.runWith(new Exception(V.L("Purchase.AddPosition.Error.NonMarkedCode")));
				completeScenario(context, null);
			}
		} else if (context.product != null) {
			completeWithScannedMarkedBarcode(context, cisInfo, parsedExcise);
		} else {
			final ProductEntity createdProduct = notFoundProductScenario.runWith(NotFoundProductParams.byBarcode(parsedExcise.getEan())).orElse(null);
			if (createdProduct != null) {
				findOtherProduct(context, cisInfo, createdProduct, parsedExcise);
			} else {
				completeScenario(context, null);
			}
		}
	}

	/**
	 * Attaches the mark code. For marked goods the code's maximum price is stored, and tobacco
	 * also uses it as the minimum price; prices from CIS info, when present, override those taken
	 * from the code.
	 */
	private void completeWithScannedMarkedBarcode(CheckContext context, CISInfo cisInfo, ParsedExciseBarcode parsedExcise) {
		setGoodsAttributeIfFfd12(context, true);
		context.product.setExciseBarcode(parsedExcise.getBarcode());

		if (context.product instanceof ProductMarkedEntity) { // для упакованного товара заполняем цену из кода
			((ProductMarkedEntity) context.product).setMaxRetailPrice(parsedExcise.getMaxRetailPrice());
			if (context.product instanceof ProductTobaccoEntity) { // тоже самое для табака
				context.product.setMinRetailPrice(parsedExcise.getMaxRetailPrice());
			}
		}

		if (cisInfo != null) {
			// The request identifiers and veterinary data from CIS info are handed to the product
			// handler.
			context.productHandler.setReqId(cisInfo.getReqId());
			context.productHandler.setReqTimestamp(cisInfo.getReqTimestamp());
			context.productHandler.setReqInst(cisInfo.getReqInst());
			context.productHandler.setReqVersion(cisInfo.getReqVersion());
			context.productHandler.setVeterinaryData(cisInfo.getVeterinaryData());
			if (cisInfo.getMaxRetailPrice() != null && context.product instanceof ProductMarkedEntity) {
				((ProductMarkedEntity) context.product).setMaxRetailPrice(BigDecimalConverter.convertMoney(cisInfo.getMaxRetailPrice().longValue()));
			}
			if (cisInfo.getMinRetailPrice() != null) {
				context.product.setMinRetailPrice(BigDecimalConverter.convertMoney(cisInfo.getMinRetailPrice().longValue()));
			}
		}

		completeScenario(context, context.product);
	}

	/**
	 * Aborts the scenario with no product, calling doPurchaseComplete first when no check is open.
	 */
	private void checkPurchaseAndComplete(CheckContext context) {
		if (cs.getCheck() == null) {
			purchaseManager.doPurchaseComplete();
		}
		completeScenario(context, null);
	}

	private void blockBarcodeEvents(String reason) {
		EventManager.blockBarcodeEvents(reason);
	}

	private BarcodeEventBlock acquireBarcodeEventBlock(String reason) {
		return EventManager.acquireBarcodeEventBlock(reason);
	}

	/**
	 * Stays true after completion for this context, until the next executeSynced replaces it.
	 */
	@Override
	public boolean isBarcodeCheckInProgress() {
		CheckContext context = activeContext.get();
		return context != null && (context.validationInProgress.get() || context.completed.get());
	}

	/**
	 * Returns false when no run is active, as well as when the context refuses the reservation.
	 */
	@Override
	public boolean tryReserveBarcodeCheck(String barcode) {
		CheckContext context = activeContext.get();
		return context != null && context.tryReserve(barcode);
	}

	@Override
	public void releaseBarcodeCheckReservation(String barcode) {
		CheckContext context = activeContext.get();
		if (context != null) {
			context.releaseReservation(barcode);
		}
	}

	/**
	 * completed is set before validationInProgress is cleared, so tryReserve never sees a moment
	 * where neither flag stops a new reservation for a finished run.
	 */
	private void completeScenario(CheckContext context, ProductEntity result) {
		context.closeExpectedBarcodeBlock();
		context.completed.set(true);
		context.validationInProgress.set(false);
		ScanMarkedBarcodeScenario.super.completeScenario(result);
	}

	/**
	 * Per-run state. Reservation and barcode-block fields are guarded by the context's monitor;
	 * the two flags are atomics used across callbacks.
	 */
	private static class CheckContext {
		private final ProductHandler productHandler;
		private final boolean isRefund;
		private final boolean useFfd12;
		private final AtomicBoolean validationInProgress = new AtomicBoolean();
		private final AtomicBoolean completed = new AtomicBoolean();
		private ProductEntity product;
		private String reservedBarcode;
		private BarcodeEventBlock expectedBarcodeBlock;
		private boolean canSkipMarkCodeScan;
		private int wrongBarcodeCounter;

		private CheckContext(ProductHandler productHandler, boolean useFfd12) {
			this.productHandler = productHandler;
			this.product = productHandler.getProduct();
			this.isRefund = productHandler.isRefund();
			this.useFfd12 = useFfd12;
		}

		/**
		 * Succeeds only if the run is not completed and no validation is running; it sets
		 * validationInProgress itself, so onMarkedBarcode must admit the reserved code through
		 * consumeReservation, because its compareAndSet would fail.
		 */
		private synchronized boolean tryReserve(String barcode) {
			if (completed.get() || !validationInProgress.compareAndSet(false, true)) {
				return false;
			}
			reservedBarcode = barcode;
			return true;
		}

		/**
		 * Clears the reservation but leaves validationInProgress set for the validation that
		 * follows. StringUtils.equals treats two nulls as equal, so a null barcode matches when
		 * nothing is reserved.
		 */
		private synchronized boolean consumeReservation(String barcode) {
			if (!StringUtils.equals(reservedBarcode, barcode)) {
				return false;
			}
			reservedBarcode = null;
			return true;
		}

		/**
		 * Only a matching reservation is released, and the flag is cleared with it so the next
		 * scan is admitted.
		 */
		private synchronized void releaseReservation(String barcode) {
			if (StringUtils.equals(reservedBarcode, barcode)) {
				reservedBarcode = null;
				validationInProgress.set(false);
			}
		}

		/**
		 * The swap happens under the lock, and the previous block is closed outside it, so closing
		 * never runs while holding the context's monitor.
		 */
		private void setExpectedBarcodeBlock(BarcodeEventBlock block) {
			BarcodeEventBlock previousBlock;
			synchronized (this) {
				previousBlock = expectedBarcodeBlock;
				expectedBarcodeBlock = block;
			}
			if (previousBlock != null) {
				previousBlock.close();
			}
		}

		/**
		 * Safe to call repeatedly: after the first call the field is null and later calls close
		 * nothing.
		 */
		private void closeExpectedBarcodeBlock() {
			BarcodeEventBlock block;
			synchronized (this) {
				block = expectedBarcodeBlock;
				expectedBarcodeBlock = null;
			}
			if (block != null) {
				block.close();
			}
		}
	}
}
