/*
 * Builds the dialogs for the EGAIS/UTM settings and acceptance screens. Most methods fill a
 * SimpleDialogInfo with a style, an image and texts localized through V.L, wrap it in a
 * SimpleDialogEntity, and attach left and right DialogServerActions that run the caller's
 * Runnables. The class holds no state: each call builds its entity on the spot, and the caller
 * shows it and owns what its callbacks do. Several confirmation builders pass through the
 * five-argument acceptanceConfirmation, which picks between a caption-plus-description layout and
 * a single information line. The three input builders are different: inputBarcode checks a
 * keyboard entry against barcode formats, while inputQuantity and inputPositionCount tie a
 * NumericAccumulator's listener to the input text and to whether the confirm action is enabled.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import java.math.BigDecimal;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.InputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.RealQuantityInfo;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.acceptance.RealQuantityDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.validators.Validators;

/**
 * Static factory holder with no fields; methods can be called in any order and do not depend on
 * each other except through the overload chains noted below.
 */
public class DialogsEgais {

	/**
	 * Диалог об устаревших остатках с предложением их актуализировать
	 */
	public static SimpleDialogEntity getRestsExpiredDialog(String text, Runnable onIgnore, Runnable onActualize) {
		// The information line and the right button label are literals passed straight through,
		// unlike the V.L keys used elsewhere, so they are not localized; the left button uses the
		// (Runnable, String) constructor order while the right one uses (DialogActionInfo,
		// Runnable).
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.ALCOHOL)
				.setStyle(DialogStyle.WARNING).setInformation("Актуальность остатков").setDescription(text))
				.setLeftAction(new DialogServerAction(onIgnore, V.L("Common.Buttons.Skip")))
				.setRightAction(
						new DialogServerAction(new DialogActionInfo("АКТУАЛИЗИРОВАТЬ").setSkin(UISkins.BUTTON_BLUE),
								onActualize));
	}

	public static SimpleDialogEntity alertCantStartUTM(String msg, Runnable closeRunnable) {
		// Convenience overload that supplies the standard acceptance error caption and defers to
		// the three-argument version.
		return alertCantStartUTM(V.L("Acceptance.Error.Caption"), msg, closeRunnable);
	}

	public static SimpleDialogEntity alertCantStartUTM(String caption, String msg, Runnable closeRunnable) {
		// Delegates to the shared error dialog, adding only the "got it" button text;
		// closeRunnable is the only action.
		return DialogsCommons.getSimpleErrorDialog(caption, msg, V.L("Common.Buttons.GotIt"), closeRunnable);
	}

	public static SimpleDialogEntity alertUTMNotConfigured(Runnable showUtmSettingsRunnable, Runnable nextRunnable) {
		// Parameter order is the reverse of the button layout: nextRunnable, the second argument,
		// goes to the left "not now" button, and showUtmSettingsRunnable goes to the right
		// "configure" button.
		return new SimpleDialogEntity(new SimpleDialogInfo().setCaption(V.L("Settings.UTM.Status.NotConfigured"))
				.setDescription(V.L("Settings.UTM.Status.NeedConfig")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.NotNow")),
								nextRunnable))
						.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Config")),
									showUtmSettingsRunnable));
	}

	public static SimpleDialogEntity alertUnsupportedUTMVersion(Runnable closeRunnable, String version) {
		// The version is appended by plain concatenation with no separator, so any space or
		// punctuation has to come from the localized string itself; a null version would show as
		// the text "null".
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.USB_STORAGE_WHITE)
				.setInformation(V.L("Settings.Egais.Version.UnsupportedVersion") + version)
				.setDescription(V.L("Settings.Egais.Version.UnsupportedVersion.Description")))
						.setLeftAction(
								new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertHaveNotSupportedUTMVersion(Runnable closeRunnable) {
		// Overload without a version, shown when no supported version is found; it shares the
		// description key with the other unsupported-version dialogs.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.USB_STORAGE_WHITE)
				.setInformation(V.L("Settings.Egais.Version.NoSupportedVersions"))
				.setDescription(V.L("Settings.Egais.Version.UnsupportedVersion.Description")))
						.setLeftAction(
								new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertHaveNotSupportedUTMVersion(String version, Runnable closeRunnable) {
		// Unlike alertUnsupportedUTMVersion, the version goes in as a format argument of the
		// localized string instead of being concatenated.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.USB_STORAGE_WHITE)
				.setInformation(V.L("Settings.Egais.Version.Deprecated", new Object[]{version}))
				.setDescription(V.L("Settings.Egais.Version.UnsupportedVersion.Description")))
						.setLeftAction(
								new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertBrokenUTMVersion(Runnable closeRunnable, String details) {
		// details is inserted as a format argument into the localized body text; the only action
		// is "got it".
		return new SimpleDialogEntity(new SimpleDialogInfo().setCaption(V.L("Settings.UTM.DistribBroken.Title"))
				.setDescription(V.L("Settings.UTM.DistribBroken.Text", new Object[]{details})))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity confirmReInstallUTMAgain(Runnable yesRunnable, Runnable cancelRunnable) {
		// The destructive choice sits on the left with the red skin, and cancel is on the right,
		// which is the opposite of the blue-confirm-on-the-right layout used by most other
		// builders here.
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.WARNING)
				.setCaption(V.L("Settings.UTM.Reinstall.Warning.Title"))
				.setDescription(V.L("Settings.UTM.Reinstall.Warning.Text")))
			.setLeftAction(new DialogServerAction(
					new DialogActionInfo(V.L("Common.Buttons.Continue")).setSkin(UISkins.BUTTON_RED), yesRunnable))
			.setRightAction(
					new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), cancelRunnable));
	}

	public static SimpleDialogEntity alertUnableToInstallUTM(Runnable closeRunnable) {
		// Single-button error dialog; closeRunnable runs on "got it".
		return new SimpleDialogEntity(new SimpleDialogInfo().setCaption(V.L("Settings.UTM.Install.Error.Title"))
				.setDescription(V.L("Settings.UTM.Install.Error.Text")))
						.setLeftAction(
								new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	/**
	 * Не получилось скачать актуальную версию для установки
	 */
	public static SimpleDialogEntity alertUnableToDownloadUTM(String details, Runnable runnable) {
		// details is shown as the description as given, without localization, so the caller
		// controls its wording.
		return new SimpleDialogEntity(new SimpleDialogInfo().setCaption(V.L("Settings.UTM.Download.Error"))
				.setDescription(details))
					.setLeftAction(
							new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), runnable));
	}

	/**
	 * Предлагаем обновить утилиту
	 */
	public static SimpleDialogEntity alertNeedUpdate(String version, Runnable closeRunnable, Runnable downloadRunnable) {
		// The version argument is the whole information text; the dialog has no caption or
		// description. Cancel is on the left, and the blue "update" button on the right runs
		// downloadRunnable.
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.WARNING)
				.setInformation(version))
			.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), closeRunnable))
			.setRightAction(
				new DialogServerAction(
						new DialogActionInfo(V.L("Common.Buttons.Update")).setSkin(UISkins.BUTTON_BLUE),
						downloadRunnable));
	}

	/**
	 * Предлагаем установить утилиту
	 */
	public static SimpleDialogEntity alertUTMNotInstalled(Runnable turnOffRunnable, Runnable downloadRunnable) {
		// turnOffRunnable is on the left and the blue install button on the right runs
		// downloadRunnable.
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.WARNING)
				.setCaption(V.L("Settings.UTM.NotInstalled"))
				.setDescription(V.L("Settings.UTM.NotInstalled.Description")))
			.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.TurnOff")), turnOffRunnable))
			.setRightAction(
				new DialogServerAction(
						new DialogActionInfo(V.L("Common.Buttons.Install")).setSkin(UISkins.BUTTON_BLUE),
						downloadRunnable));
	}

	/** Не заданы реквизиты ЕГАИС - предлагаем их заполнить */
	public static SimpleDialogEntity alertRequisitesNotSet(Runnable setRequisitesRunnable, Runnable nextRunnable) {
		// As in alertUTMNotConfigured, the first parameter goes to the right "fill" button and the
		// second to the left "not now" button.
		return new SimpleDialogEntity(new SimpleDialogInfo().setCaption(V.L("Settings.Egais.RequisitesNotSet"))
				.setDescription(V.L("Settings.Egais.RequisitesNotSet.SetRequisitesInOrderToRegisterSales")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.NotNow")),
								nextRunnable))
						.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Fill")),
								setRequisitesRunnable));
	}

	public static SimpleDialogEntity successUTMInstalled(Runnable exitEgaisRunnable, Runnable startEgaisRunnable) {
		// Success style with the OK image; the left "thanks" button runs exitEgaisRunnable and the
		// blue right button runs startEgaisRunnable.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.OK).setStyle(DialogStyle.SUCCESSFUL)
				.setCaption(V.L("Settings.UTM.Install.Complete.Title"))
				.setDescription(V.L("Settings.UTM.Install.Complete.Text")))
						.setLeftAction(
								new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Thanks")), exitEgaisRunnable))
						.setRightAction(
							new DialogServerAction(
									new DialogActionInfo(V.L("Common.Buttons.StartUTM")).setSkin(UISkins.BUTTON_BLUE),
									startEgaisRunnable));
	}

	public static SimpleDialogEntity confirmInstallUTM(Runnable yesRunnable, Runnable noRunnable, String message) {
		// message is shown unlocalized as the description; "not now" on the left runs noRunnable
		// and "install" on the right runs yesRunnable.
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.USB_STORAGE)
				.setCaption(V.L("Settings.UTM.Install.Question"))
				.setDescription(message))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.NotNow")),
								noRunnable))
						.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Install")),
								yesRunnable));
	}

	/* приёмка */
	public static SimpleDialogEntity acceptanceConfirmation(String info, Runnable notNowRunnable, Runnable confirmRunnable) {
		// Passing a null description makes the five-argument builder show info as a single
		// information line and makes the confirm button read "Confirm".
		return acceptanceConfirmation(info, null, notNowRunnable, confirmRunnable);
	}

	public static SimpleDialogEntity acceptanceConfirmation(String caption, String description,
			Runnable notNowRunnable, Runnable confirmRunnable) {
		// The right label is chosen with isBlank, but the layout in the five-argument builder is
		// chosen with isNotEmpty: for a description of "  " the button reads "Confirm" while the
		// dialog still uses the caption-plus-description layout. The left action uses the
		// three-argument constructor with false and the right one the two-argument form; no close
		// action is passed.
		return acceptanceConfirmation(caption, description,
					new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), notNowRunnable, false),
					new DialogServerAction(new DialogActionInfo(V.L(StringUtils.isBlank(description) ?
							"Common.Buttons.Confirm" : "Common.Buttons.Continue"))
							.setSkin(UISkins.BUTTON_BLUE), confirmRunnable),
						null);
	}

	public static SimpleDialogEntity egaisError(String caption, String description, Runnable closeRunnable) {
		// Same layout rule as the five-argument acceptanceConfirmation, but with ALERT style
		// instead of WARNING and a single "got it" action.
		SimpleDialogInfo info = new SimpleDialogInfo().setStyle(DialogStyle.ALERT).setImage(DialogImage.ALCO);
		// A null or empty description turns the caption into the information line; otherwise
		// caption and description are shown separately.
		if (StringUtils.isNotEmpty(description)) {
			info.setCaption(caption).setDescription(description);
		} else {
			info.setInformation(caption);
		}

		return new SimpleDialogEntity(info)
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity positionDeleteConfirmation(String caption, String description,
			Runnable notNowRunnable, Runnable confirmRunnable) {
		// Same layout as acceptanceConfirmation, except that the right label is always "Confirm"
		// whatever the description, and the cancel action uses the two-argument constructor
		// without the false flag.
		return acceptanceConfirmation(caption, description,
				new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), notNowRunnable),
				new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_BLUE),
						confirmRunnable), null);
	}

	public static SimpleDialogEntity alertConnectionError(Runnable cancelRunnable, Runnable localRunnable) {
		// Error dialog where "continue" on the right runs localRunnable, the path offered as an
		// alternative to the failed remote request.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.BAD)
				.setCaption(V.L("Settings.RemoteUpdate.Error.RequestUpdates"))
				.setDescription(V.L("Settings.RemoteUpdate.Error.ContinueFromUSB")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")),
								cancelRunnable))
						.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")),
								localRunnable));
	}

	public static SimpleDialogEntity installationConfirmation(String downloadUrl, Runnable fromFlash,
			Runnable fromServer, Runnable cancelRunnable) {
		// downloadUrl becomes the description, so an empty URL falls back to the information-only
		// layout. The close action is set after the shared builder returns; because that builder
		// gets null for closeAction, this call is the only one that sets it.
		return acceptanceConfirmation(V.L("Settings.UTM.Install"), downloadUrl,
				new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.FromFlash")), fromFlash),
				new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.FromServer"))
						.setSkin(UISkins.BUTTON_BLUE), fromServer),
				null).setCloseAction(new DialogServerAction(null, cancelRunnable));
	}

	/**
	 * Функция для создания простого диалога ЕГАИС с двумя действиями и необязательным действием закрытия.
	 */
	public static SimpleDialogEntity acceptanceConfirmation(String caption, String description,
			DialogServerAction notNowAction, DialogServerAction confirmAction, DialogServerAction closeAction) {
		// Shared builder: WARNING style and ALCO image are fixed, and only the texts and the three
		// actions come from the caller.
		SimpleDialogInfo info = new SimpleDialogInfo().setStyle(DialogStyle.WARNING).setImage(DialogImage.ALCO);
		// Example: ("Title", null) sets only the information line to "Title"; ("Title", "Body")
		// sets the caption "Title" and the description "Body".
		if (StringUtils.isNotEmpty(description)) {
			info.setCaption(caption).setDescription(description);
		} else {
			info.setInformation(caption);
		}

		SimpleDialogEntity result = new SimpleDialogEntity(info)
				.setLeftAction(notNowAction)
				.setRightAction(confirmAction);
		
		// A null closeAction leaves the entity's close action untouched instead of setting it to
		// null.
		if (closeAction != null) {
			result.setCloseAction(closeAction);
		}

		return result;
	}

	public static SimpleDialogEntity acceptanceRollback(String caption, String description,
			Runnable cancelRunnable,
			Runnable confirmRunnable) {
		// Unlike acceptanceConfirmation, caption and description are always set separately, even
		// when description is empty or null.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING).setImage(DialogImage.ALCO)
				.setCaption(caption)
				.setDescription(description))
			.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), cancelRunnable))
			.setRightAction(
				new DialogServerAction(
						new DialogActionInfo(V.L("Common.Buttons.Move")).setSkin(UISkins.BUTTON_BLUE),
						confirmRunnable));
	}

	public static SimpleDialogEntity acceptanceRepeal(String caption, String description, Runnable cancelRunnable,
			Runnable confirmRunnable) {
		// Same shape as acceptanceRollback except for the right button label, "execute" instead of
		// "move".
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.WARNING).setImage(DialogImage.ALCO)
				.setCaption(caption).setDescription(description))
						.setLeftAction(
								new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), cancelRunnable))
						.setRightAction(new DialogServerAction(
								new DialogActionInfo(V.L("Common.Buttons.Execute")).setSkin(UISkins.BUTTON_BLUE),
								confirmRunnable));
	}

	public static InputDialogEntity inputBarcode(Consumer<String> confirm, String text, Runnable close) {
		// Entry is limited to 13 characters, the length of an EAN-13 code and the longest of the
		// three formats accepted below, and the keyboard is restricted by an integer-input
		// validator.
		KeyboardAccumulator codeKeys = new KeyboardAccumulator(null, confirm)
				.setMaxLength(13).setInputValidator(InputValidator.of(ShowKeyboardTask.integerTask()));
		// The lambda is the acceptance check handed to the shared settings dialog along with the
		// accumulator and close callback.
		InputDialogEntity barcodeDialog = DialogsSettings.getBaseSettingsDialog(V.L("Acceptance.BarcodeUnitName"), text,
				codeKeys, barcode -> {
					// An empty entry is accepted as valid; a non-empty one must pass at least one
					// of the EAN-13, EAN-8 or UPC-12 checks, tried in that order with
					// short-circuit evaluation.
					return  StringUtils.isEmpty(barcode) ||
							Validators.isEAN13correct(barcode) ||
							Validators.isEAN8correct(barcode) ||
							Validators.isUPC12correct(barcode);
				}, close);
		return barcodeDialog;
	}

	public static InputDialogEntity inputQuantity(final BigDecimal max, final Consumer<BigDecimal> confirm, Runnable cancel) {
		// Only a placeholder is set; the input text itself is filled by the accumulator listener
		// below.
		InputDialogInfo info = new InputDialogInfo().setPlaceholder(V.L("Egais.Rests.ActPosition.Quantity.Input"));
		// The sum is read back below at scale 2, so it is treated as hundredths: a sum of 150
		// becomes 1.50.
		NumericAccumulator accumulator = new NumericAccumulator(2);
		// The confirm lambda rebuilds the quantity from the accumulator's current sum at the
		// moment of confirming, rather than from a value captured earlier.
		DialogServerAction confirmAction = new DialogServerAction(new DialogActionInfo()
				.setText(V.L("Common.Buttons.Move")),
				() -> confirm.accept(BigDecimal.valueOf(accumulator.getSum().longValue(), 2)),
				true);
		// Starts disabled so nothing can be confirmed before the first keystroke has passed the
		// range check in the listener.
		confirmAction.enabledProperty().set(false);
		// The accumulator's own main key goes through the same confirmAction as the dialog button,
		// so both paths run one callback.
		accumulator.setOnMainButtonAction(q -> confirmAction.execute());
		// Holds the current rejection message; it is set to null while the entered value is
		// acceptable.
		VikiProperty<String> forbidden = VikiStringProperty.empty();
		InputDialogEntity entity = new InputDialogEntity(info, accumulator);
		entity.setForbiddenProperty(forbidden);
		// Binding makes the dialog's main button follow confirmAction's enabled state, so the
		// listener only has to toggle confirmAction.
		entity.enabledMainButtonProperty().bind(confirmAction.enabledProperty());
		// Runs on each accumulator change with the display string s and the raw sum q; it updates
		// the input text, the enabled state and the message together.
		accumulator.setListener((s, q) -> {
			// Same scale-2 reading as the confirm lambda: q = 250 gives 2.50.
			BigDecimal quantity = BigDecimal.valueOf(q.longValue(), 2);
			entity.getInput().set(s);
			// Enabled only when 0 < quantity <= max. With max 3.00: 2.50 enables, 0.00 disables,
			// and 3.10 disables. max must be non-null, or compareTo throws a NullPointerException
			// on the first change.
			confirmAction.setEnabled(quantity.compareTo(BigDecimal.ZERO) > 0 && quantity.compareTo(max) <= 0);
			// The message depends on which bound failed: a zero or negative value gets the
			// quantity message, and a value above max gets the max message, which shows max
			// formatted by BigDecimalConverter.
			if (confirmAction.isEnabled())
				forbidden.set(null);
			else if (quantity.compareTo(BigDecimal.ZERO) <= 0)
				forbidden.set(V.L("Egais.Rests.ActPosition.Quantity.Forbidden"));
			else forbidden.set(V.L("Egais.Rests.ActPosition.MaxQuantity.Forbidden",
					new Object[]{BigDecimalConverter.toString(max)}));
		});
		// The cancel action uses the (Runnable, String) constructor; confirm is the same action
		// whose enabled state the listener manages.
		entity.setCancelAction(new DialogServerAction(cancel, V.L("Common.Buttons.Cancel"))).setConfirmAction(confirmAction);
		return entity;
	}

	public static RealQuantityDialogEntity inputPositionCount(String topCaption, String bottomCaption,
			Consumer<BigDecimal> confirm, String productName, BigDecimal max, BigDecimal current, boolean isKeg) {

		// Scale 3 here: the sum is read as thousandths, so 1500 becomes 1.500.
		NumericAccumulator accumulator = new NumericAccumulator(3);

		RealQuantityInfo info = new RealQuantityInfo();
		// The top description shows the current quantity, and the decimal delimiter is enabled
		// only for kegs.
		info.setName(productName).setTopCaption(topCaption)
				.setTopDescription(BigDecimalConverter.toString(current)).setBottomCaption(bottomCaption)
				.setDelimiterEnabled(isKeg);

		RealQuantityDialogEntity dialog = new RealQuantityDialogEntity(info, accumulator);
		// The visible input is preset to max; the confirm lambda reads only the accumulator's sum,
		// not this text.
		dialog.getInput().set(BigDecimalConverter.toString(max));
		// No initial enabled state is set for this action, unlike inputQuantity; its state changes
		// only once the listener first fires.
		DialogServerAction action = new DialogServerAction(new DialogActionInfo()
				.setText(V.L("Common.Buttons.Save"))
				.setSkin(UISkins.BUTTON_BLUE),
				() -> confirm.accept(BigDecimal.valueOf(accumulator.getSum().longValue(), 3)));
		dialog.setConfirmAction(action);
		// The cancel action gets an empty DialogActionInfo and no Runnable in this method.
		dialog.setCancelAction(new DialogServerAction(new DialogActionInfo()));
		// Keeps the input text in step with the accumulator on each change.
		accumulator.setListener((s, q) -> {
			dialog.getInput().set(s);
			BigDecimal value = BigDecimal.valueOf(q.longValue(), 3);
			// The check compares against current, not max, and has no lower bound. With current
			// 2.000: 1.500 and 0.000 enable saving, and 2.500 disables it.
			action.enabledProperty().set(current.compareTo(value) >= 0);
		});
		return dialog;
	}

	public static SimpleDialogEntity alertRepeatedBarcode(Runnable exchangeBarcodeRunnable, Runnable closeRunnable) {
		// Two-action warning: the left button runs exchangeBarcodeRunnable, and "got it" on the
		// right just runs closeRunnable.
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.WARNING).setImage(DialogImage.SCAN)
				.setCaption(V.L("Acceptance.Error.RepeatedScan"))
				.setDescription(V.L("Acceptance.Error.RepeatedBarcode")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Acceptance.Error.ExchangeBarcode")),
								exchangeBarcodeRunnable))
						.setRightAction(
								new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertWrongEANBarcode(Runnable closeRunnable) {
		// Single-button warning with the scan image, shown when a scanned code is not an accepted
		// product barcode.
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.WARNING).setImage(DialogImage.SCAN)
				.setCaption(V.L("Acceptance.Error.WrongBarcode"))
				.setDescription(V.L("Acceptance.Error.ScanProductBarcode")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertExciseAlreadyScan(String productName, Runnable closeRunnable) {
		// The image is chosen from the product name by DialogsPurchase.getAlcoType; the name is
		// the description and the caption gives the reason. The next four excise builders repeat
		// this shape with different caption keys.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogsPurchase.getAlcoType(productName))
				.setDescription(productName).setCaption(V.L("Purchase.AddPosition.ExciseAlreadyScan")))
						.setLeftAction(
									new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertExciseEnoughScan(String productName, Runnable closeRunnable) {
		// Same shape as alertExciseAlreadyScan; only the caption key differs.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogsPurchase.getAlcoType(productName))
				.setDescription(productName).setCaption(V.L("Purchase.AddPosition.ExciseEnoughScan")))
						.setLeftAction(
										new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertExciseWrongProduct(String productName, Runnable closeRunnable) {
		// Same shape; caption key for an excise mark that belongs to another product.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogsPurchase.getAlcoType(productName))
				.setDescription(productName).setCaption(V.L("Purchase.AddPosition.ExciseWrongProduct")))
						.setLeftAction(
										new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertExciseAbsentInTTN(String productName, Runnable closeRunnable) {
		// Same shape; caption key for an excise mark that is absent from the TTN.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogsPurchase.getAlcoType(productName))
				.setDescription(productName).setCaption(V.L("Purchase.AddPosition.ExciseAbsentInTTN")))
						.setLeftAction(
										new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertNonExciseProduct(String productName, Runnable closeRunnable) {
		// Same shape; caption key for a product that does not need an excise mark.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogsPurchase.getAlcoType(productName))
				.setDescription(productName).setCaption(V.L("Purchase.AddPosition.ExciseNotNeeded")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertExciseWithoutAlcoCode(Runnable closeRunnable) {
		// Not-found image with information plus description; no product name is involved.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.NOT_FOUND).setInformation(V.L("Acceptance.ScanExcise.AlcoCodeAbsent"))
				.setDescription(V.L("Acceptance.ScanExcise.SelectItem")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertNewExcise(Runnable closeRunnable) {
		// alertPositionNotSelected reuses this information key and differs only in its description
		// key.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.ALCOHOL)
				.setInformation(V.L("Acceptance.ScanExcise.NewExcise.Caption"))
				.setDescription(V.L("Acceptance.ScanExcise.NewExcise.Description")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertProductNotFound(Runnable closeRunnable) {
		// Information-only dialog with no description, so the not-found text is the whole body.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.NOT_FOUND)
				.setInformation(V.L("Purchase.NotFoundProduct.ProductNotFound")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertPositionNotSelected(Runnable closeRunnable) {
		// Shares the new-excise caption with alertNewExcise but explains that no position is
		// selected.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.ALCOHOL)
				.setInformation(V.L("Acceptance.ScanExcise.NewExcise.Caption"))
				.setDescription(V.L("Acceptance.ScanExcise.PositionNotSelected")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertSameProduct(Runnable closeRunnable) {
		// Uses the caption-plus-description layout, unlike the neighbouring information-only
		// alerts.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.ALCO)
				.setCaption(V.L("Purchase.NotFoundProduct.SameProduct.Title"))
				.setDescription(V.L("Purchase.NotFoundProduct.SameProduct.Description")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertProductWrongVCode(Runnable closeRunnable) {
		// Information-only dialog with the ALCO image and a single "got it" action.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.ALCO)
				.setInformation(V.L("Purchase.NotFoundProduct.ProductWrongVCode")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertNotUniqueBox(Runnable closeRunnable) {
		// The description key is the same one appended by alertPositionQuantityExceeded.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.ALCOHOL)
				.setInformation(V.L("Acceptance.Error.NotUniqueBox"))
				.setDescription(V.L("Acceptance.Error.BoxScanningNotAvailable")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertBoxAlreadyScan(String itemName, Runnable closeRunnable) {
		// Image chosen from itemName, as in the excise alerts; itemName is the description.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogsPurchase.getAlcoType(itemName))
				.setDescription(itemName).setCaption(V.L("Acceptance.Error.BoxAlreadyScan")))
						.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity alertPositionQuantityExceeded(String productName, Runnable closeRunnable) {
		// No caption: the body is composed with String.format as the name, a blank line, then two
		// messages on separate lines. For "Wine" it reads "Wine", an empty line, the exceeded
		// message, and the box-scanning message.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogsPurchase.getAlcoType(productName))
				.setDescription(String.format("%s\n\n%s\n%s", productName,
						V.L("Acceptance.Error.PositionQuantityExceeded"),
						V.L("Acceptance.Error.BoxScanningNotAvailable"))))
								.setLeftAction(
										new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable));
	}

	public static SimpleDialogEntity detectAbsentExcise(String items, String description, Runnable closeRunnable,
			Runnable yesRunnable) {
		// items is used both to pick the image and as the format argument of the description; the
		// caller's description goes in the information line after a leading newline.
		SimpleDialogInfo info = new SimpleDialogInfo().setStyle(DialogStyle.WARNING)
				.setImage(DialogsPurchase.getAlcoType(items))
				.setDescription(V.L("Egais.Rests.DetectAbsentExcises.Description", new Object[]{items}))
				.setInformation("\n" + description);
		// Both actions use the three-argument constructor with false; cancel gets the white skin
		// and the "enough" confirmation gets the blue one.
		return new SimpleDialogEntity(info)
				.setLeftAction(new DialogServerAction(
						new DialogActionInfo(V.L("Common.Buttons.Cancel")).setSkin(UISkins.BUTTON_WHITE),
						closeRunnable, false))
				.setRightAction(new DialogServerAction(
						new DialogActionInfo(V.L("Common.Buttons.Excises.Enough")).setSkin(UISkins.BUTTON_BLUE),
						yesRunnable, false));
	}

	public static SimpleDialogEntity alertExciseAbsentInRests(String itemName, Runnable closeRunnable) {
		// The caption is a literal string rather than a V.L key; the only action passes false as
		// its third constructor argument, as in detectAbsentExcise.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogsPurchase.getAlcoType(itemName))
				.setDescription(itemName).setCaption("Эта акцизная марка отсутствует в остатках"))
						.setLeftAction(
								new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), closeRunnable, false));
	}
}
