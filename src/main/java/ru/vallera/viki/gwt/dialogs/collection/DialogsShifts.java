package ru.vallera.viki.gwt.dialogs.collection;

import java.time.LocalDate;
import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.dto.BaseNumericInfo;

import ru.cynelin.utils.formatters.Pattern;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.price.BaseNumericDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;

/**
 * Dialogs of the shift screen and of opening and closing shifts.
 */
public class DialogsShifts {

	/**
	 * The fiscal printer does not answer, so shifts cannot be worked with.
	 */
	public static SimpleDialogEntity alertShift(Runnable onClose) {
		return alertShift(DialogImage.PRINTER, V.L("Shifts.Error.PrinterNotAvailable"), V.L("Shifts.Error.PrinterNotAvailable.Description"),
				V.L("Common.Buttons.GotIt"), onClose);
	}

	/**
	 * Shift problem with one button; a null image gives the printer picture.
	 */
	public static SimpleDialogEntity alertShift(DialogImage image, String caption, String description, String button, Runnable action) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(image != null ? image : DialogImage.PRINTER)
				.setCaption(caption)
				.setDescription(description))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(button).setSkin(UISkins.BUTTON_BLUE), action));
	}

	/**
	 * The operation needs the shift closed, but it is open.
	 */
	public static SimpleDialogEntity alertShiftGotIt(Runnable onClose) {
		return alertShift(DialogImage.FN, V.L("Shifts.Error.ShiftIsOpened"), V.L("Shifts.Error.ShiftIsOpened.Description"),
				V.L("Common.Buttons.GotIt"), onClose);
	}

	/**
	 * The operation needs an open shift, but it is closed.
	 */
	public static SimpleDialogEntity alertShiftIsClosedGotIt(Runnable onClose) {
		return alertShift(DialogImage.FN, V.L("Shifts.Error.ShiftIsClosed"), V.L("Shifts.Error.ShiftIsClosed.Description"),
				V.L("Common.Buttons.GotIt"), onClose);
	}

	/**
	 * The shift is open; it can be closed before going on.
	 */
	public static SimpleDialogEntity alertShiftIsOpened(String closeCaption, Runnable onClose, Runnable onCloseShift) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.FN)
				.setCaption(V.L("Shifts.Error.ShiftIsOpened"))
				.setDescription(V.L("Shifts.Error.ShiftIsOpened.Description")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(closeCaption), onClose))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Shifts.CloseShift")).setSkin(UISkins.BUTTON_BLUE), onCloseShift));
	}

	/**
	 * A bank terminal operation failed: repeat or cancel.
	 */
	public static SimpleDialogEntity alertBankOperationError(String message, Runnable onRepeat, Runnable onCancel) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.ALERT)
				.setImage(DialogImage.BANK)
				.setCaption(V.L("Shifts.Bank.OperationError"))
				.setDescription(message))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")).setSkin(UISkins.BUTTON_BLUE), onRepeat));
	}

	/**
	 * The UTII (ENVD) tax mode has ended: go on (the check box "do not remind" sets skipCheck) or
	 * re-register the printer.
	 */
	public static SimpleDialogEntity warningENVD(String caption, String description, Consumer<Boolean> skipCheck, Runnable onContinue, Runnable onReregister) {
		return withSkipCheck(caption, description, skipCheck, onContinue,
				new DialogActionInfo(V.L("Shifts.Reregistration")).setSkin(UISkins.BUTTON_BLUE), onReregister);
	}

	/**
	 * Summarized (multi-company) sale ended on the given date: go on (the check box "do not
	 * remind" sets skipCheck) or stop using it.
	 */
	public static SimpleDialogEntity warningSummarize(LocalDate expiredDate, Consumer<Boolean> skipCheck, Runnable onContinue, Runnable onDisable) {
		return withSkipCheck(V.L("Shifts.Summarize.Attention"),
				V.L("Shifts.Summarize.Information", expiredDate.format(Pattern.D_MMMM_YYYY.formatter())),
				skipCheck, onContinue, new DialogActionInfo(V.L("Shifts.Summarize.Disable")).setSkin(UISkins.BUTTON_BLUE), onDisable);
	}

	/**
	 * Amount of a cash-in or cash-out in kopecks typed on the numpad; only a positive amount can be
	 * confirmed. The cancel button has the given caption (Skip after opening a shift, Cancel on the
	 * shift screen).
	 */
	public static BaseNumericDialogEntity inputCashSum(String caption, String description, String confirmCaption, String cancelCaption,
			Consumer<Long> onComplete, Runnable onCancel) {
		NumericAccumulator accumulator = new NumericAccumulator(2);
		BaseNumericInfo info = new BaseNumericInfo()
				.setTopCaption(caption)
				.setTopDescription(description)
				.setBottomCaption(V.L("Shifts.Money.EnterSum"));
		BaseNumericDialogEntity result = new BaseNumericDialogEntity(info, accumulator);
		DialogServerAction confirm = new DialogServerAction(new DialogActionInfo(confirmCaption).setSkin(UISkins.BUTTON_BLUE),
				() -> onComplete.accept(accumulator.getSum()), false);
		confirm.setEnabledInner(false);
		accumulator.setListener((text, sum) -> {
			result.getInput().set(text);
			confirm.enabledProperty().set(sum > 0L);
		});
		result.setConfirmAction(confirm);
		result.setCancelAction(new DialogServerAction(new DialogActionInfo(cancelCaption), onCancel));
		return result;
	}

	private static SimpleDialogEntity withSkipCheck(String caption, String description, Consumer<Boolean> skipCheck, Runnable onContinue,
			DialogActionInfo rightInfo, Runnable onRight) {
		SimpleDialogEntity[] entity = new SimpleDialogEntity[1];
		entity[0] = new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.FN)
				.setCaption(caption)
				.setDescription(description)
				.setCheckBoxText(V.L("Common.DontRemind")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")), () -> {
					skipCheck.accept(entity[0].getCheckBox().get());
					onContinue.run();
				}))
				.setRightAction(new DialogServerAction(rightInfo, onRight));
		return entity[0];
	}
}
