/*
 * Builds the dialogs shown while a purchase is being made. Static factories return
 * SimpleDialogEntity alerts and warnings, plus numeric or text input entities for price, weight,
 * tare volume, sums and comments. Each alert fills a SimpleDialogInfo with an image, a style and
 * localized texts from V.L. It then attaches left, right or close DialogServerAction buttons that
 * run the Runnable or Consumer the caller passes in. The excise and marking-code alerts start from
 * makeExciseDialog or warnRequiredMarkedExcise and then overwrite the caption, information or
 * buttons on the returned entity. Input dialogs pair an accumulator with a confirm action that
 * starts disabled; the accumulator's listener turns it on or off as the typed or weighed value
 * changes.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.limits.AlcoholLimitEntity;
import ru.vallera.pos.catalog.limits.RestrictionType;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.weight.WeightUtils;
import ru.vallera.viki.gwt.core.client.dto.BaseNumericInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.InputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.PriceDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.ScalesDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.BaseAccumulator;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.ScalesAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.price.BaseNumericDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.weight.ManualWeightDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.weight.ScalesWeightDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;

/**
 * Every method is static and builds a new entity on each call; the only state is the static
 * alcoTypes map, which is filled once when the class loads.
 */
public class DialogsPurchase {

	/**
	 * This method and the next four differ only in the localized caption. The caller's message
	 * becomes the body, and action is what the single button runs.
	 */
	public static SimpleDialogEntity alertErrorOnAddProduct(String message, Runnable action) {
		return DialogsCommons.getErrorGotItBad(V.L("Purchase.UnableToAddProduct"), message, action);
	}
	
	public static SimpleDialogEntity alertErrorOnPackaging(String message, Runnable action) {
		return DialogsCommons.getErrorGotItBad(V.L("Purchase.UnableToPackaging"), message, action);
	}
	
	public static SimpleDialogEntity alertNothingToRefund(String message, Runnable action) {
		return DialogsCommons.getErrorGotItBad(V.L("Purchase.NothingToRefund"), message, action);
	}
	
	public static SimpleDialogEntity alertErrorOnChangeQuantity(String message, Runnable action) {
		return DialogsCommons.getErrorGotItBad(V.L("Purchase.UnableToChangeQuantity"), message, action);
	}

	public static SimpleDialogEntity alertErrorOnDeletePosition(String message, Runnable action) {
		return DialogsCommons.getErrorGotItBad(V.L("Purchase.UnableToDeletePosition"), message, action);
	}

	/**
	 * Uses the default search-button caption; the four-argument overload lays out the buttons.
	 */
	public static SimpleDialogEntity alertProductNotFoundByBarcode(String barcode, Runnable kabinetAction, Runnable gotItAction) {
		return alertProductNotFoundByBarcode(barcode, V.L("Common.Buttons.SearchInKabinet"), kabinetAction, gotItAction);
	}

	public static SimpleDialogEntity alertProductNotFoundByBarcode(String barcode, String searchButtonCaption, Runnable kabinetAction, Runnable gotItAction) {
		// The dialog is kept in a local variable so that the optional right button can be added
		// after the builder chain.
		SimpleDialogEntity dialog = new SimpleDialogEntity(
					new SimpleDialogInfo()
						.setImage(DialogImage.NOT_FOUND)
						.setCaption(V.L("Purchase.NotFoundProduct.ProductNotFound"))
						.setDescription(V.L("Purchase.NotFoundProduct.Barcode", barcode))
			)
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), gotItAction));
		// The GotIt button on the left is always set. The blue search button on the right appears
		// only when kabinetAction is non-null; with null the dialog has just one button.
		if (kabinetAction != null) {dialog.setRightAction(new DialogServerAction(new DialogActionInfo(searchButtonCaption).setSkin(UISkins.BUTTON_BLUE), kabinetAction));}
		return dialog;
	}

	public static SimpleDialogEntity alertProductNotFoundInKabinet(Runnable gotItAction, Runnable createAction) {
		SimpleDialogEntity dialog = new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.NOT_FOUND)
						.setCaption(V.L("Purchase.NotFoundProduct.ProductNotFoundInKabinet"))
		);
		// GotIt is always on the left. Create appears on the right only for a non-null
		// createAction, in the same way as the search button in alertProductNotFoundByBarcode.
		dialog.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), gotItAction));
		if (createAction != null) {dialog.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Create")), createAction));}
		return dialog;
	}

	public static SimpleDialogEntity alertProductNotFoundByItem(String name, Runnable gotItAction) {
		// Delegates to the private alertProductNotFound, which shows name through the Item text
		// rather than the Barcode text.
		return alertProductNotFound(name, gotItAction);
	}

	public static SimpleDialogEntity alertUTMNotConfigured(Runnable action) {
		// This method and alertRequisitesNotConfigured share the image, the description and the
		// single GotIt button; they differ only in the caption.
		return new SimpleDialogEntity(
					new SimpleDialogInfo()
						.setImage(DialogImage.ALCO)
						.setCaption(V.L("Purchase.Restrictions.UTMNotConfigured"))
						.setDescription(V.L("Purchase.Restrictions.UnableToSaleToEGAIS"))
		).setLeftAction(new DialogServerAction(action, V.L("Common.Buttons.GotIt")));
	}

	public static SimpleDialogEntity alertRequisitesNotConfigured(Runnable action) {
		return new SimpleDialogEntity(
					new SimpleDialogInfo()
						.setImage(DialogImage.ALCO)
						.setCaption(V.L("Purchase.Restrictions.RequisitesNotConfigured"))
						.setDescription(V.L("Purchase.Restrictions.UnableToSaleToEGAIS"))
		).setLeftAction(new DialogServerAction(action, V.L("Common.Buttons.GotIt")));
	}

	public static SimpleDialogEntity alertPurchaseNotFound(String name, Runnable action) {
		// name becomes the body of the common error dialog, under the localized not-found caption.
		return DialogsCommons.getSimpleErrorDialog(V.L("Documents.PurchaseNotFoundAlert.PurchaseNotFound"), name, V.L("Common.Buttons.GotIt"), action);
	}

	public static SimpleDialogEntity alertPurchaseNotSale(String name, Runnable action) {
		// Unlike alertPurchaseNotFound, the localized text goes to information rather than the
		// caption, and name is shown as the description.
		return new SimpleDialogEntity(
					new SimpleDialogInfo()
						.setImage(DialogImage.BAD)
						.setInformation(V.L("Documents.PurchaseNotFoundAlert.PurchaseNotSale"))
						.setDescription(name))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), action));
	}

	public static SimpleDialogEntity alertAgeRestriction(String description, Consumer<Boolean> action) {
		// Both buttons feed the same consumer: Confirm on the right passes true and Decline on the
		// left passes false, so the caller handles the answer in one place.
		return new SimpleDialogEntity(
					new SimpleDialogInfo()
							.setDescription(V.L("Purchase.Restrictions.CheckAge"))
							.setCaption(description)
							.setImage(DialogImage.PASSPORT)
							.setStyle(DialogStyle.WARNING)
		).setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")), () -> action.accept(true)))
			.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Decline")), () -> action.accept(false)));
	}

	/**
	 * The age dialog with its two answers as separate actions.
	 */
	public static SimpleDialogEntity alertAgeRestriction(String description, Runnable confirm, Runnable decline) {
		// Adapts the two runnables to the consumer form: true runs confirm and false runs decline,
		// so each answer runs exactly one of them.
		return alertAgeRestriction(description, confirmed -> (confirmed ? confirm : decline).run());
	}

	/**
	 * An error of the age check through Max: the caller's caption and details, one GotIt button.
	 */
	public static SimpleDialogEntity errorMax(String caption, String description, Runnable action) {
		// Same shape as the alertErrorOn methods, but the caption comes from the caller instead of
		// a fixed localized key.
		return DialogsCommons.getErrorGotItBad(caption, description, action);
	}

	public static SimpleDialogEntity alertTimeRestriction(AlcoholLimitEntity limit, Runnable action) {
		// The information line is the same for every limit, but the caption depends on the type.
		// For EXCLUSION it is the time range from formatTimeRangeAlcoholSale; for any other type
		// it is the limit's start date, formatted with the D_MMMM_YYYY pattern.
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setInformation(V.L("Purchase.Restrictions.AlcoholSaleIsDenied"))
						.setDescription(limit.getAlcoholContentDescription())
						.setCaption(limit.getType() == RestrictionType.EXCLUSION
										? formatTimeRangeAlcoholSale(limit.getTimeFrom(), limit.getTimeTo())
										: DateConverters.toLocalDate(limit.getDateFrom()).format(Pattern.D_MMMM_YYYY.formatter()) )
		).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), action));
	}

	public static SimpleDialogEntity alertFinishOpenTare() {
		// The empty lambda gives the GotIt button no follow-up work of its own;
		// alertRequiredProductBarcode uses the same approach.
		return getSimpleGotItDialogEntity(() -> {}, DialogImage.ALCO, V.L("Purchase.OpenTare.FinishTareOpeningMessage"));
	}

	public static SimpleDialogEntity alertNonAlcoholInOpenTare(Runnable gotItAction) {
		return getSimpleGotItDialogEntity(gotItAction, DialogImage.ALCO, V.L("Purchase.OpenTare.UnableToAddNonAlcoholGoods"));
	}

	//Покупка. Диалог с предупреждением о том что нужно отсканировать баркод
	public static SimpleDialogEntity alertRequiredProductBarcode() {
		return getSimpleGotItDialogEntity(() -> {}, DialogImage.ALCO, V.L("Purchase.AddPosition.AddProductBeforeExcise"));
	}

	/**
	 * Shared builder for the one-button alerts: text goes to information, and the GotIt button on
	 * the left runs action.
	 */
	public static SimpleDialogEntity getSimpleGotItDialogEntity(Runnable action, DialogImage image, String text) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(image)
				.setInformation(text))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), action));
	}

	public static SimpleDialogEntity warnRequiredMarkedExcise(String description, String discriminator, String buttonText, Runnable okAction, Runnable skipAction) {
		// The image is TOBACCO only when discriminator equals ProductTobaccoEntity, ignoring case;
		// any other value, null included, gives BARCODE. Unlike makeExciseDialog, spirits get no
		// bottle image here.
		SimpleDialogInfo info = new SimpleDialogInfo().setStyle(DialogStyle.WARNING)
				.setImage(StringUtils.equalsIgnoreCase(discriminator, "ProductTobaccoEntity") ? DialogImage.TOBACCO : DialogImage.BARCODE)
				.setCaption(V.L("Purchase.AddPosition.ScanMarkedExcise"))
				.setDescription(description);
		// okAction is wired to the button captioned Cancel on the left. The right button,
		// captioned with the caller's buttonText, is added only when skipAction is non-null.
		SimpleDialogEntity result =  new SimpleDialogEntity(info)
				.setLeftAction(new DialogServerAction(okAction, V.L("Common.Buttons.Cancel")));
		if (skipAction != null) {
			result.setRightAction(new DialogServerAction(skipAction, buttonText));
		}
		return result;
	}

	public static SimpleDialogEntity alertExciseNotMarkedBarcode(String description, String discriminator, String buttonText, Runnable okAction, Runnable skipAction) {
		// Reuses warnRequiredMarkedExcise for the image, style and buttons, then replaces its
		// caption and adds an information line on the same entity.
		SimpleDialogEntity dialog = warnRequiredMarkedExcise(description, discriminator, buttonText, okAction, skipAction);
		dialog.getInfo().setCaption(V.L("Purchase.AddPosition.IsNotMarkedExciseBarcode"))
				.setInformation(V.L("Purchase.AddPosition.ScanMarkedExciseAgain"));
		return dialog;
	}

	public static SimpleDialogEntity alertMarkedExciseAlreadyScan(String description, String discriminator, Runnable action) {
		// A null submessage means makeExciseDialog sets no information. The next line sets it and
		// also replaces the discriminator-based image with SCAN.
		SimpleDialogEntity dialog = makeExciseDialog(description, discriminator, V.L("Purchase.AddPosition.MarkedExciseAlreadyScan"), null, action);
		dialog.getInfo().setImage(DialogImage.SCAN).setInformation(V.L("Purchase.AddPosition.ScanMarkedExciseAgain"));
		return dialog;
	}

	public static SimpleDialogEntity alertMarkedExciseAlreadyScanInOtherPurchase(String description, String discriminator, boolean isRefundPurchasePost, Runnable okAction, Runnable skipAction) {
		// For a refund the caption says the code was not sold; for a sale it says the code is
		// already in another purchase.
		SimpleDialogEntity dialog = makeExciseDialog(description, discriminator,
				isRefundPurchasePost ? V.L("Purchase.AddPosition.MarkedExciseNotSold") : V.L("Purchase.AddPosition.MarkedExciseAlreadyScanInOtherPurchase"), null, okAction);
		dialog.getInfo().setImage(DialogImage.SCAN).setInformation(V.L("Purchase.AddPosition.ScanMarkedExciseAgain"));
		// On a refund the close action that makeExciseDialog attached is cleared. Two buttons
		// replace it: Cancel on the left, running okAction, and Skip on the right, running
		// skipAction.
		if (isRefundPurchasePost) {
			dialog.setCloseAction(null);
			dialog.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), okAction));
			dialog.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Skip")), skipAction, false));
		}
		return dialog;
	}

	public static SimpleDialogEntity alertMarkedExciseNotActive(String message, String description, DialogImage image, Runnable okAction) {
		// Only a right GotIt button running okAction is set here; the five-argument overload may
		// add a Settings button on the left.
		SimpleDialogInfo info = new SimpleDialogInfo()
				.setStyle(DialogStyle.ALERT)
				.setImage(image)
				.setInformation(message)
				.setDescription(description);
		return new SimpleDialogEntity(info).setRightAction(new DialogServerAction(okAction, V.L("Common.Buttons.GotIt")));
	}

	/**
	 * As above; when settingsAction is given, a Settings button on the left leads to the settings that turn it on.
	 */
	public static SimpleDialogEntity alertMarkedExciseNotActive(String message, String description, DialogImage image, Runnable okAction, Runnable settingsAction) {
		// The base dialog is built first, so the optional Settings button only fills the empty
		// left slot while GotIt stays on the right.
		SimpleDialogEntity result = alertMarkedExciseNotActive(message, description, image, okAction);
		if (settingsAction != null) {
			result.setLeftAction(new DialogServerAction(settingsAction, V.L("Common.Buttons.Settings")));
		}
		return result;
	}

	public static SimpleDialogEntity warnRequiredExcise(String description, String discriminator, Runnable okAction) {
		// Shortcut with no information line and no skip button; okAction is reachable only through
		// the close action that makeExciseDialog sets.
		return warnRequiredExcise(description, discriminator, null, okAction, null);
	}

	public static SimpleDialogEntity warnRequiredExcise(String description, String discriminator, String information, Runnable okAction, Runnable skipAction) {
		// Spirits (discriminator ProductSpiritsEntity, ignoring case) get the ScanExcise caption
		// and a bottle image from the description; every other product gets the marked-code
		// caption.
		SimpleDialogEntity dialog = makeExciseDialog(description, discriminator,
				StringUtils.equalsIgnoreCase(discriminator, "ProductSpiritsEntity") ? V.L("Purchase.AddPosition.ScanExcise") : V.L("Purchase.AddPosition.ScanMarkedExcise"),
			information,
			okAction);
		// makeExciseDialog sets no style, so the warning style is applied here, after
		// construction.
		dialog.getInfo().setStyle(DialogStyle.WARNING);
		// The skip button appears only with a skipAction. Its caption is Skip for spirits and
		// MarkCodeAbsent for every other product.
		if (skipAction != null) {
			dialog.setRightAction(new DialogServerAction(skipAction,
					StringUtils.equalsIgnoreCase(discriminator, "ProductSpiritsEntity") ? V.L("Common.Buttons.Skip") : V.L("Purchase.AddPosition.MarkCodeAbsent")  ));
		}
		return dialog;
	}

	public static SimpleDialogEntity warnRequiredExciseOnDelete(String description, String discriminator, Runnable okAction) {
		// Makes the same spirits-versus-marked choice as warnRequiredExcise, but uses the deletion
		// texts and never adds a skip button.
		SimpleDialogEntity dialog = makeExciseDialog(description, discriminator,
				StringUtils.equalsIgnoreCase(discriminator, "ProductSpiritsEntity") ? V.L("Purchase.DeletePosition.ScanExcise") : V.L("Purchase.DeletePosition.ScanMarkedExcise"),
				null,
				okAction);
		dialog.getInfo().setStyle(DialogStyle.WARNING);
		return dialog;
	}

	public static SimpleDialogEntity alertExciseNotInPurchase(String description,String discriminator, Runnable okAction) {
		// This method and the next three follow one pattern: makeExciseDialog picks the image and
		// caption by discriminator, then ScanExciseAgain is set as the information line.
		SimpleDialogEntity dialog = makeExciseDialog(description, discriminator,
				StringUtils.equalsIgnoreCase(discriminator, "ProductSpiritsEntity") ? V.L("Purchase.DeletePosition.ExciseNotInPurchase") : V.L("Purchase.DeletePosition.MarkedExciseNotInPurchase"),
				null,
				okAction);
		dialog.getInfo().setInformation(V.L("Purchase.ScanExciseAgain"));
		return dialog;
	}

	public static SimpleDialogEntity alertExciseNotInSalePurchase(Runnable okAction) {
		// Ignores product and discriminator: it uses a fixed BARCODE_ALERT image, and okAction is
		// reachable only through a close action with an empty caption.
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.BARCODE_ALERT)
						.setCaption(V.L("Purchase.DeletePosition.ExciseNotInSalePurchase"))
						.setInformation(V.L("Purchase.ScanExciseAgain"))
		).setCloseAction(new DialogServerAction(okAction, ""));
	}

	public static SimpleDialogEntity alertExciseNotMatchItem(String description,String discriminator, Runnable okAction) {
		SimpleDialogEntity dialog = makeExciseDialog(description, discriminator,
				StringUtils.equalsIgnoreCase(discriminator, "ProductSpiritsEntity") ? V.L("Purchase.DeletePosition.ExciseNotMatchItem") : V.L("Purchase.DeletePosition.MarkedExciseNotMatchItem"),
				null,
				okAction);
		dialog.getInfo().setInformation(V.L("Purchase.ScanExciseAgain"));
		return dialog;
	}

	public static SimpleDialogEntity alertExciseNotExciseBarcode(String description, String discriminator, Runnable okAction) {
		SimpleDialogEntity dialog = makeExciseDialog(description, discriminator,
				StringUtils.equalsIgnoreCase(discriminator, "ProductSpiritsEntity") ? V.L("Purchase.IsNotExciseBarcode") : V.L("Purchase.IsNotMarkedExciseBarcode"),
				null,
				okAction);
		dialog.getInfo().setInformation(V.L("Purchase.ScanExciseAgain"));
		return dialog;
	}

	public static SimpleDialogEntity alertExciseAlreadyScan(String description, String discriminator, Runnable okAction) {
		SimpleDialogEntity dialog = makeExciseDialog(description, discriminator,
				StringUtils.equalsIgnoreCase(discriminator, "ProductSpiritsEntity") ? V.L("Purchase.AddPosition.ExciseAlreadyScan") : V.L("Purchase.AddPosition.MarkedExciseAlreadyScan")
				, null, okAction);
		dialog.getInfo().setInformation(V.L("Purchase.ScanExciseAgain"));
		return dialog;
	}

	public static SimpleDialogEntity alertExciseAlreadyScanInOtherPurchase(String description, boolean isRefundPurchasePost, Runnable okAction) {
		// Always passes ProductSpiritsEntity, so the image comes from getAlcoType applied to
		// description. No information line is added.
		return makeExciseDialog(description, "ProductSpiritsEntity",
				isRefundPurchasePost ? V.L("Purchase.AddPosition.ExciseNotSold") : V.L("Purchase.AddPosition.ExciseAlreadyScanInOtherPurchase"),
				null,
				okAction);
	}

	public static SimpleDialogEntity makeExciseDialog(String description,String discriminator , String message, String submessage, Runnable okAction) {
		// Image rule: spirits get the bottle image chosen by getAlcoType(description), and tobacco
		// gets TOBACCO. Anything else, including a null discriminator, gets BARCODE, because
		// StringUtils.equalsIgnoreCase returns false for null.
		SimpleDialogInfo info = new SimpleDialogInfo()
				.setImage(StringUtils.equalsIgnoreCase(discriminator, "ProductSpiritsEntity") ? getAlcoType(description) : StringUtils.equalsIgnoreCase(discriminator, "ProductTobaccoEntity") ? DialogImage.TOBACCO : DialogImage.BARCODE)
				.setDescription(description)
				.setCaption(message);
		// A null submessage leaves information unset; callers that need the ScanExciseAgain text
		// set it on the returned dialog instead.
		if (submessage != null ) {info.setInformation(submessage);}
		// No left or right buttons are set here, only a close action with an empty caption that
		// runs okAction; callers add or replace buttons afterwards.
		return new SimpleDialogEntity(info).setCloseAction(new DialogServerAction(okAction, ""));
	}

	/**
	 * Maps description substrings to bottle images. It is filled only by the static block below
	 * and read only by getAlcoType.
	 */
	private static final Map<String, DialogImage> alcoTypes = new HashMap<>();

	static {
		// Each call maps every listed substring to one image. Because put overwrites, a substring
		// listed in two calls would keep the image from the later call.
		addAlcoType(DialogImage.VODKA, "водка", "горилка");
		addAlcoType(DialogImage.BUBBLY, "шампанское", "игрист");
		addAlcoType(DialogImage.COGNAC, "коньяк", "бренди", "виски", "бурбон", "ром", "кальвадос");
		addAlcoType(DialogImage.WINE, "вино", "мартини", "вермут", "портвейн");
		addAlcoType(DialogImage.TEQUILA, "текила", "мескаль");
	}

	private static void addAlcoType(DialogImage alcoType, String... substring) {
		Stream.of(substring)
				.forEach(s -> alcoTypes.put(s, alcoType));
	}

	static DialogImage getAlcoType(String description) {
		// Returns the image of the first key that description contains, ignoring case. HashMap
		// iteration order decides which key is tried first, so a description that holds keys of
		// two images may get either one. A null description matches nothing and gets the default
		// image.
		for (Map.Entry<String, DialogImage> entry : alcoTypes.entrySet()) {
			if (StringUtils.containsIgnoreCase(description, entry.getKey())) {return entry.getValue();}
		}
		return DialogImage.ALCOHOL; // картинка по умолчанию
	}

	public static BaseNumericDialogEntity inputPrice(ProductEntity product, Consumer<Long> onComplete, Runnable onCancel) {
		// Precision 2 gives the keypad two decimal places; getSum is handed to onComplete
		// unchanged.
		NumericAccumulator accumulator = new NumericAccumulator(2);

		BaseNumericInfo info = new BaseNumericInfo();
		info.setTopCaption(V.L("Common.Product"));
		info.setTopDescription(product.getName());
		// When a minimum retail price is set, it is appended to the prompt with two decimals, so
		// the prompt shows the lower bound the listener checks against getMinRetailPriceLong.
		info.setBottomCaption(V.L("Purchase.AddPosition.EnterProductPrice", product.getMeasure().getCode()) +
				(product.getMinRetailPrice() != null ? " (МРЦ: " + BigDecimalConverter.toString(product.getMinRetailPrice(), 2) + ")" : ""));

		BaseNumericDialogEntity result = new BaseNumericDialogEntity(info, accumulator);
		DialogServerAction action = new DialogServerAction(
				new DialogActionInfo(V.L("Purchase.AddToPurchaseButton")).setSkin(UISkins.BUTTON_BLUE),
				() -> onComplete.accept(accumulator.getSum()), false);
		// Starts disabled so that an empty input cannot be confirmed before the listener first
		// runs.
		action.setEnabledInner(false);
		VikiProperty<Boolean> operationEnabledProperty = action.enabledProperty();
		// Runs on each change of input: it mirrors the typed string into the dialog and recomputes
		// whether confirm is allowed.
		accumulator.setListener((s, aLong) -> {
			result.getInput().set(s);
			if (operationEnabledProperty !=null ) {
				Long minPrice = product.getMinRetailPriceLong();
				// Without a minimum price, any positive value enables confirm; with one, the value
				// must reach it. Example: with minPrice 15000, the values 15000 and 15001 enable
				// confirm but 14999 does not, and a minimum of 0 would also accept 0.
				operationEnabledProperty.set(minPrice == null ? aLong > 0L : aLong >= minPrice);
			}
		});
		result.setConfirmAction(action);
		result.setCancelAction(new DialogServerAction(null, onCancel));
		return result;
	}

	public static ScalesWeightDialogEntity inputWeightFromScales(String productName,
																 Long price,
																 String measureName,
																 String completeCaption,
																 Consumer<Long> onComplete,
																 Runnable onZero,
																 Runnable onTare,
																 Runnable onManualWeight,
																 Runnable onCancel) {
		// The ScalesAccumulator supplies weight readings instead of keypad digits; the listener
		// below turns each reading into dialog properties.
		ScalesAccumulator accumulator = new ScalesAccumulator();

		ScalesDialogInfo info = new ScalesDialogInfo();
		info.setTopCaption(V.L("Common.Product"));
		info.setPrice(price);
		info.setForUnit(V.L("Purchase.Position.ForQuantity", measureName));
		info.setTopDescription(productName);
		info.setBottomCaption(V.L("Purchase.AddPosition.ProductWeight"));

		ScalesWeightDialogEntity result = new ScalesWeightDialogEntity(info, accumulator);
		// The zero and tare buttons are added only when both onZero and onCancel are given; onTare
		// is not part of this check.
		if (onZero != null && onCancel != null) {
			result.setZeroAction(new DialogServerAction(new DialogActionInfo(), onZero, false));
			result.setTareAction(new DialogServerAction(new DialogActionInfo("ТАРА"), onTare, false));
		}
		// The confirm button reads the weight from the accumulator at the moment it is pressed and
		// passes it to onComplete.
		DialogServerAction confirm = new DialogServerAction(
				new DialogActionInfo(completeCaption).setSkin(UISkins.BUTTON_BLUE),
				() -> onComplete.accept(accumulator.getWeight()), false);
		confirm.setEnabledInner(false);
		VikiProperty<Boolean> operationEnabledProperty = confirm.enabledProperty();
		accumulator.setListener((s, weightInfo) -> {
			// Each reading updates the tare and zero indicators, the shown weight, the total price
			// and the input text together, so they all reflect the same reading.
			result.getTareProperty().set(weightInfo.isTare());
			result.getZeroProperty().set(weightInfo.isZero());
			long weight = weightInfo.getWeight();
			// The weight arrives as a long and is shown divided by 1000: 1250 is shown as 1.25.
			result.getWeightProperty().set((double)weight / 1000d);
			// The total is computed from the unit price and the raw long weight through
			// CurrencyUtil.getPositionSum.
			result.getTotalPriceProperty().set(CurrencyUtil.getPositionSum(price, weight));
			result.getInput().set(s);
			if (operationEnabledProperty !=null ) {
				// Confirm is allowed only for a positive weight that the reading marks as stable;
				// a stable zero or a weight that is still changing keeps it disabled.
				operationEnabledProperty.set(weight > 0L && weightInfo.isStable());
			}
		});
		// The switch to manual entry appears only when onManualWeight is given.
		if (onManualWeight != null) {
			result.setSwitchAction(new DialogServerAction(new DialogActionInfo().setText(V.L("Common.Buttons.Manual")), onManualWeight, false));
		}
		result.setConfirmAction(confirm);
		result.setCancelAction(new DialogServerAction(null, onCancel));
		return result;
	}

	public static ManualWeightDialogEntity inputWeightManual(String productName,
															 Long price,
															 double packageWeight,
															 String measureName,
															 String completeCaption,
															 Consumer<Long> onComplete,
															 Runnable onScales,
															 Runnable onCancel) {
		// The keypad precision follows the configured quantity scale, and the listener uses the
		// same precision to scale the raw sum back to a decimal.
		int precision = BigDecimalConverter.getQuantityScale();
		NumericAccumulator accumulator = new NumericAccumulator(precision);

		PriceDialogInfo info = new PriceDialogInfo();
		info.setTopCaption(V.L("Common.Product"));
		info.setPrice(price);
		info.setForUnit(V.L("Purchase.Position.ForQuantity", measureName));
		info.setTopDescription(productName);
		// A package weight other than 1 adds its precision to the prompt. WeightUtils.isWeight on
		// the measure name chooses between the weight texts and the amount texts.
		if (packageWeight != 1d) {
			info.setBottomCaption(WeightUtils.isWeight(measureName)
					? V.L("Purchase.AddPosition.EnterProductWeightWithPrecision", WeightUtils.getPrecision(packageWeight))
					: V.L("Purchase.AddPosition.EnterProductAmountWithPrecision", WeightUtils.getPrecision(packageWeight)));
		} else {
			info.setBottomCaption(WeightUtils.isWeight(measureName) ? V.L("Purchase.AddPosition.EnterProductWeight") : V.L("Purchase.AddPosition.EnterProductAmount"));
		}
		// The decimal separator key is offered when packageWeight has a fractional part or is
		// infinite: 0.5 enables it, while 1.0 and 2.0 do not.
		info.setDelimiterEnabled(packageWeight != Math.floor(packageWeight) || Double.isInfinite(packageWeight));

		ManualWeightDialogEntity result = new ManualWeightDialogEntity(info, accumulator);
		DialogServerAction confirm = new DialogServerAction(
				new DialogActionInfo(completeCaption).setSkin(UISkins.BUTTON_BLUE),
				() -> onComplete.accept(accumulator.getSum()), false);
		confirm.setEnabledInner(false);
		VikiProperty<Boolean> operationEnabledProperty = confirm.enabledProperty();
		accumulator.setListener((s, weight) -> {
			// The shown weight is the raw sum multiplied by packageWeight, while the total price
			// uses the raw sum with the unit price.
			result.getWeight().set((double)weight * packageWeight);
			result.getTotalPrice().set(CurrencyUtil.getPositionSum(price, weight));
			result.getInput().set(s);
			if (operationEnabledProperty !=null ) {
				// Turns the raw sum into a decimal with precision places; confirm is then allowed
				// only when the value is positive and an exact multiple of packageWeight. Example
				// with precision 3 and packageWeight 0.5: 1500 becomes 1.500 with remainder 0, so
				// confirm is enabled; 1250 becomes 1.250 with remainder 0.250, so it stays
				// disabled.
				BigDecimal margin = BigDecimal.valueOf(weight).divide(BigDecimal.valueOf(Math.pow(10, precision)), precision, RoundingMode.HALF_UP);
				BigDecimal bigPackageWeight = BigDecimal.valueOf(packageWeight);
				operationEnabledProperty.set(weight > 0L && margin.divideAndRemainder(bigPackageWeight)[1].compareTo(BigDecimal.ZERO) == 0);
			}
		});
		// The switch back to scales appears only when onScales is given.
		if (onScales != null) {
			result.setSwitchAction(new DialogServerAction(new DialogActionInfo().setText(V.L("Common.Buttons.Scales")), onScales, false));
		}
		result.setConfirmAction(confirm);
		result.setCancelAction(new DialogServerAction(null, onCancel));
		return result;
	}

	public static BaseNumericDialogEntity inputTareVolume(String productName, Consumer<Double> onComplete, Runnable onCancel) {
		// Uses three decimal places; confirm divides the sum by 1000, so a sum of 500 is passed on
		// as 0.5.
		NumericAccumulator accumulator = new NumericAccumulator(3);

		BaseNumericInfo info = new BaseNumericInfo();
		info.setTopCaption(V.L("Common.Product"));
		info.setTopDescription(productName);
		info.setBottomCaption(V.L("Purchase.OpenTare.EnterVolume"));

		BaseNumericDialogEntity result = new BaseNumericDialogEntity(info, accumulator);
		DialogServerAction action = new DialogServerAction(
				new DialogActionInfo(V.L("Purchase.AddToPurchaseButton")).setSkin(UISkins.BUTTON_BLUE),
				() -> onComplete.accept(((double)accumulator.getSum() / 1000)), false);
		action.setEnabledInner(false);
		VikiProperty<Boolean> operationEnabledProperty = action.enabledProperty();
		accumulator.setListener((s, aLong) -> {
			result.getInput().set(s);
			// Any positive volume enables confirm; no upper bound is checked here.
			if (operationEnabledProperty !=null ) {operationEnabledProperty.set(aLong > 0L);}
		});
		result.setConfirmAction(action);
		result.setCancelAction(new DialogServerAction(null, onCancel));
		return result;
	}

	/**
	 * Used by alertProductNotFoundByItem. It has the same image and caption as the barcode
	 * variant, but shows the Item description and never adds a second button.
	 */
	private static SimpleDialogEntity alertProductNotFound(String item, Runnable action) {
		return new SimpleDialogEntity(
					new SimpleDialogInfo()
						.setImage(DialogImage.NOT_FOUND)
						.setCaption(V.L("Purchase.NotFoundProduct.ProductNotFound"))
						.setDescription(V.L("Purchase.NotFoundProduct.Item", item))
				)
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), action));
	}

	public static InputDialogEntity inputSum(String label, long sum, long maxSum, String errorText, Consumer<Long> onAction, Runnable onCancel) {
		// The accumulator gets onAction as its main-button handler, and the Confirm button below
		// also calls onAction with the accumulated sum.
		NumericAccumulator accumulator = new NumericAccumulator(2);
		accumulator.setOnMainButtonAction(onAction);

		InputDialogInfo inputDialogInfo = new InputDialogInfo();
		// The placeholder shows the limit after dividing it by 100: a maxSum of 50000 is passed to
		// format as 500.0.
		inputDialogInfo.setPlaceholder(label +  " (максимум " + accumulator.format(maxSum / 100d) + ")");

		DialogServerAction action = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")), () -> onAction.accept(accumulator.getSum()), true);
		// Initial state: Confirm is enabled only for a positive preset sum, and the listener takes
		// over once the input changes.
		action.enabledProperty().set(sum > 0);

		InputDialogEntity entity = new InputDialogEntity(inputDialogInfo, accumulator);
		// Starts empty; the listener puts errorText here when the value exceeds maxSum and resets
		// it to null otherwise.
		VikiProperty<String> forbidden = VikiStringProperty.empty();
		entity.setForbiddenProperty(forbidden);
		entity.setCancelAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel, true)).setConfirmAction(action);
		// The binding makes the keyboard's main button follow the enabled state of the Confirm
		// button.
		entity.enabledMainButtonProperty().bind(action.enabledProperty());
		accumulator.setListener((s, aLong) -> {
			entity.getInput().set(s);
			// Confirm needs 0 < value <= maxSum. Example with maxSum 50000: 50000 enables it;
			// 50001 disables it and shows errorText; 0 disables it without showing an error.
			action.enabledProperty().set(aLong > 0L && aLong <= maxSum);
			forbidden.set(aLong <= maxSum ? null : errorText);
		});

		// The preset is applied after the listener is attached, so any update that applyString
		// raises goes through the same checks. A sum of 12345 is formatted from 123.45; a zero or
		// negative sum leaves the field empty.
		if (sum > 0L){
			String val = accumulator.format(sum / 100d);
			inputDialogInfo.setText(val);
			accumulator.applyString(val);
		} else {
			inputDialogInfo.setText("");
		}
		return entity;
	}

	public static SimpleDialogEntity alertSaveProductFromKabinet(Runnable closeAction) {
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.NOT_FOUND)
						.setCaption(V.L("Purchase.NotFoundProduct.ProductNotSaved"))
		).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeAction));
	}

	public static SimpleDialogEntity alertUnableToSearchProductInKabinet(String description, Runnable cancelAction, Runnable repeatAction, Runnable createAction) {
		SimpleDialogEntity dialog = new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.BAD)
						.setInformation(V.L("Purchase.NotFoundProduct.UnableToSearchProductInKabinet"))
						.setDescription(description)
		).setCloseAction(new DialogServerAction(cancelAction));
		if (createAction != null) {
			dialog.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Create")), createAction));
		}
		dialog.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")).setSkin(UISkins.BUTTON_BLUE), repeatAction));
		return dialog;
	}

	public static InputDialogEntity getInputCommentDialog(String text, BaseAccumulator accumulator, Predicate<String> filter, Runnable onClose) {
		InputDialogInfo inputDialogInfo = new InputDialogInfo();
		inputDialogInfo.setPlaceholder(V.L("Purchase.Defer.Comment"));
		inputDialogInfo.setText(text);
		// Seeds the accumulator with the existing comment before the listener is attached, so the
		// initial enabled state is taken from filter.test(text) below.
		accumulator.applyString(text);

		InputDialogEntity entity = new InputDialogEntity(inputDialogInfo, accumulator);
		DialogServerAction action = new DialogServerAction(
				new DialogActionInfo(V.L("Common.Buttons.Save")), accumulator::applyAction, true);
		action.enabledProperty().set(filter.test(text));
		// The listener receives the open and the hidden form of the text: the dialog shows the
		// hidden form, while the filter judges the open one.
		accumulator.setInputListener((open, hidden) -> {
			entity.getInput().set(hidden);
			action.setEnabled(filter.test(open));
		});
		// Save runs accumulator::applyAction, and the accumulator receives the same filter through
		// setCanApplyAction.
		accumulator.setCanApplyAction(filter);
		entity.setCancelAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose, true)).setConfirmAction(action);
		entity.enabledMainButtonProperty().bind(action.enabledProperty());
		return entity;
	}

	private static String formatTimeRangeAlcoholSale(Date from, Date to) {
		// Only the time of day of from and to is used; both times are formatted with the
		// HHmm_colon pattern and placed into the localized time-range text.
		LocalTime fromTime = DateConverters.toLocalTime(from);
		LocalTime toTime = DateConverters.toLocalTime(to);
		DateTimeFormatter formatter = Pattern.HHmm_colon.formatter();
		return V.L("Purchase.Restrictions.AlcoholSaleDeniedTimeRange", formatter.format(fromTime), formatter.format(toTime));
	}

	public static SimpleDialogEntity alertTax20Inactive(Runnable cancelAction, Runnable defaultAction) {
		// The blue ChangeMind button on the left runs cancelAction, and Continue on the right runs
		// defaultAction. The description includes TAX_20_BEGIN formatted with the D_MMMM pattern.
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.OFFICERS)
						.setStyle(DialogStyle.WARNING)
						.setCaption(V.L("Purchase.Tax20Inactive.Caption"))
						.setDescription(V.L("Purchase.Tax20Inactive.Description", LicenseSettings.TAX_20_BEGIN.format(Pattern.D_MMMM.formatter())))
		).setLeftAction(new DialogServerAction(
				new DialogActionInfo().setText(V.L("Common.Buttons.ChangeMind"))
						.setSkin(UISkins.BUTTON_BLUE), cancelAction))
				.setRightAction(new DialogServerAction(new DialogActionInfo().setText(V.L("Common.Buttons.Continue")), defaultAction));
	}

	public static SimpleDialogEntity alertScales(String message, Runnable closeAction) {
		// Scale errors reuse the acceptance error caption; message holds the caller's details, and
		// GotIt runs closeAction.
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
					.setImage(DialogImage.SCALES_SCREAM)
					.setCaption(V.L("Acceptance.Error.Caption"))
					.setDescription(message)
		).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeAction));
	}

	public static SimpleDialogEntity warnConfirmation(DialogImage image, String confirmButton, String message,String description, Runnable onConfirmAction, Runnable onCancelAction) {
		// Generic two-button confirmation: Cancel on the left runs onCancelAction, and the
		// caller's blue confirmButton on the right runs onConfirmAction.
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setStyle(DialogStyle.WARNING)
						.setImage(image)
						.setInformation(message)
						.setDescription(description))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancelAction))
				.setRightAction(new DialogServerAction(
						new DialogActionInfo(confirmButton).setSkin(UISkins.BUTTON_BLUE), onConfirmAction));
	}
	// Сообщение о возможности пропустить перепривязку ЕНВД
	public static SimpleDialogEntity warningENVD(String caption, String information, Consumer<Boolean> checkBoxAction, Runnable skipAction, Runnable cancelAction){
		// Skip is on the left and the blue Cancel on the right. The checkbox carries the
		// skip-warning text, and each change to it is passed to checkBoxAction through the
		// checkbox's server listener, which is set below.
		SimpleDialogEntity simpleDialogEntity = new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.PRINTER)
						.setStyle(DialogStyle.WARNING)
						.setCaption(caption)
						.setInformation(information)
						.setCheckBoxText(V.L("Shifts.Reregistration.SkipWarning"))
		).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Skip")), skipAction))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")).setSkin(UISkins.BUTTON_BLUE), cancelAction));
		simpleDialogEntity.getCheckBox().setServerListener(checkBoxAction);
		return simpleDialogEntity;
	}

	public static SimpleDialogEntity warningPlannedReregistration(String caption, String information, Runnable cancelAction, Runnable action) {
		// Cancel on the left runs cancelAction, and the blue Execute button on the right runs
		// action.
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.PRINTER)
						.setStyle(DialogStyle.WARNING)
						.setCaption(caption)
						.setInformation(information)
		).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), cancelAction))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Execute")).setSkin(UISkins.BUTTON_BLUE), action));
	}

	public static SimpleDialogEntity alertOnProductCreation(String message, Runnable action) {
		// The caller's message is shown as information in the alert style, with a single GotIt
		// button.
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.PRODUCTS_WARN)
						.setStyle(DialogStyle.ALERT)
						.setInformation(message)
		).setLeftAction(new DialogServerAction(action, V.L("Common.Buttons.GotIt")));
	}

	public static SimpleDialogEntity successProductCreation(String message, String createCaption, Runnable cancelAction, Runnable createAction ) {
		// The right action is set to null when createAction is null, which leaves GotIt as the
		// only button.
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.PRODUCTS)
						.setStyle(DialogStyle.SUCCESSFUL)
						.setInformation(message)
		).setLeftAction(new DialogServerAction(cancelAction, V.L("Common.Buttons.GotIt")))
				.setRightAction(createAction == null ? null : new DialogServerAction(new DialogActionInfo(createCaption).setSkin(UISkins.BUTTON_BLUE), createAction));
	}

	/**
	 * The open tare is needed for the marked product; the button runs the action.
	 */
	public static SimpleDialogEntity warningTareDialog(String information, String buttonCaption, Runnable action) {
		// The only button set is a blue one on the left with the caller's caption.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.TARA)
				.setInformation(information))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(buttonCaption).setSkin(UISkins.BUTTON_BLUE), action));
	}

	/**
	 * The check of a marking code failed. Cancel is always there; skip and the report only when
	 * given.
	 */
	public static SimpleDialogEntity warnValidateCIS(String title, String message, String reportCaption, Runnable onCancel, Runnable onSkip, Runnable onReport) {
		// Cancel is set in the chain. Skip takes the blue right slot only with onSkip, and the
		// report takes the close action, captioned reportCaption, only with onReport.
		SimpleDialogEntity result = new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.BARCODE_ALERT)
				.setCaption(title)
				.setDescription(message))
				.setLeftAction(new DialogServerAction(onCancel, V.L("Common.Buttons.Cancel")));
		if (onSkip != null) {
			result.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Skip")).setSkin(UISkins.BUTTON_BLUE), onSkip));
		}
		if (onReport != null) {
			result.setCloseAction(new DialogServerAction(new DialogActionInfo(reportCaption), onReport, false));
		}
		return result;
	}

	/**
	 * The volume of the opened tare is not known: enter it or cancel.
	 */
	public static SimpleDialogEntity warnTareAmount(Runnable onCancel, Runnable onEnter) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.TARA)
				.setCaption(V.L("Purchase.OpenTare.VolumeUnknown")))
				.setLeftAction(new DialogServerAction(onCancel, V.L("Common.Buttons.Cancel")))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Purchase.OpenTare.EnterVolume")).setSkin(UISkins.BUTTON_BLUE), onEnter));
	}

	/**
	 * The marking code check needs a short token (Rutoken). Repeat or cancel; the settings button
	 * only when onSettings is given.
	 */
	public static SimpleDialogEntity warnNeedShortToken(String caption, String message, Runnable onCancel, Runnable onRepeat, Runnable onSettings) {
		// The settings button, when given, goes to the close action rather than to the left or
		// right slot.
		SimpleDialogEntity result = new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.CYNELIN_KEY)
				.setCaption(caption)
				.setDescription(message))
				.setLeftAction(new DialogServerAction(onCancel, V.L("Common.Buttons.Cancel")))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")).setSkin(UISkins.BUTTON_BLUE), onRepeat));
		if (onSettings != null) {
			result.setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Settings")), onSettings));
		}
		return result;
	}

	/**
	 * The expiry of the marked product could not be checked: skip, repeat, or cancel (close).
	 */
	public static SimpleDialogEntity warnManualValidateExpire(Runnable onCancel, Runnable onRepeat, Runnable onSkip, String reportCaption, Runnable onReport) {
		// Default layout: Skip on the left, the blue Repeat on the right, and the close action
		// running onCancel.
		SimpleDialogEntity result = new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.BARCODE_ALERT)
				.setCaption(V.L("Purchase.AddPosition.Error.ExpireUnknown"))
				.setDescription(V.L("Purchase.AddPosition.Error.ExpireUnknown.Description")))
				.setLeftAction(new DialogServerAction(onSkip, V.L("Common.Buttons.Skip")))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")).setSkin(UISkins.BUTTON_BLUE), onRepeat))
				.setCloseAction(new DialogServerAction(onCancel, V.L("Common.Buttons.Cancel")));
		// With a report the left button makes it (the dialog comes back after it) and closing skips.
		if (onReport != null) {
			result.setLeftAction(new DialogServerAction(new DialogActionInfo(reportCaption), onReport, false));
			result.setCloseAction(new DialogServerAction(onSkip, V.L("Common.Buttons.Skip")));
		}
		return result;
	}

	/**
	 * The purchase has as many marking codes as it may hold.
	 */
	public static SimpleDialogEntity alertMaxMarkCodesExceed(Runnable okAction) {
		// A single GotIt button on the left runs okAction.
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.ALERT)
				.setImage(DialogImage.BARCODE_ALERT)
				.setCaption(V.L("Purchase.AddPosition.MaxMarkCodesExceed")))
				.setLeftAction(new DialogServerAction(okAction, V.L("Common.Buttons.GotIt")));
	}

	/**
	 * A marking code was scanned from a screen instead of the package. After the first time the
	 * dialog also says that codes from screens are not taken.
	 */
	public static SimpleDialogEntity alertExciseFromScreen(String description, String discriminator, boolean repeated, String buttonText, Runnable okAction, Runnable skipAction) {
		// Uses the same base as alertExciseNotMarkedBarcode but with the screen caption. When
		// repeated is true the information shows the Again text; otherwise it asks the user to
		// scan again.
		SimpleDialogEntity dialog = warnRequiredMarkedExcise(description, discriminator, buttonText, okAction, skipAction);
		dialog.getInfo().setCaption(V.L("Purchase.AddPosition.MarkCodeFromScreen"))
				.setInformation(repeated ? V.L("Purchase.AddPosition.MarkCodeFromScreen.Again") : V.L("Purchase.AddPosition.ScanMarkedExciseAgain"));
		return dialog;
	}

	/**
	 * The printer's firmware does not support the new tax rate. The blue button (if onResolve is
	 * given) runs onResolve, the other one closes.
	 */
	public static SimpleDialogEntity alertNotSupportNewTax(DialogStyle style, String caption, String description,
			DialogImage image, String resolveCaption, Runnable close, Runnable onResolve) {
		// The first button's caption depends on onResolve: Cancel when onResolve is given,
		// together with resolveCaption for the resolve button, and GotIt when it is null.
		return DialogsCommons.getSimpleDialog(style, image, null, caption, description,
				V.L(onResolve != null ? "Common.Buttons.Cancel" : "Common.Buttons.GotIt"), close, resolveCaption, onResolve);
	}
}
