/*
 * Static factories that build the dialogs of a device factory test as SimpleDialogEntity objects,
 * each wiring caller-given Runnables to its buttons. Most delegate to
 * DialogsCommons.getSimpleDialog with a style, an image, a picture slot, a main text, an optional
 * detail text and two label-and-action pairs. The second pair is null when the dialog has one
 * button. alertDevice builds its entity directly because it needs a third, close action.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import java.awt.image.BufferedImage;

import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;

/**
 * Dialogs of the factory test of the cash's devices.
 */
public class DialogsFactoryTest {

	/**
	 * A device failed its test: skip it, save the log, or leave to the service mode (close).
	 */
	public static SimpleDialogEntity alertDevice(String device, String error, Runnable onSkip, Runnable onSaveLog, Runnable onServiceMode) {
		// Built by hand rather than through DialogsCommons because it has three actions: skip on
		// the left, save the log on the right with the blue button skin, and the service mode as
		// the close action. The device name goes into the caption and the error text into the
		// description.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.ALERT)
				.setImage(DialogImage.BAD)
				.setCaption(V.L("Factory.DeviceError", device))
				.setDescription(error))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Skip")), onSkip))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Log.SaveDebugLog")).setSkin(UISkins.BUTTON_BLUE), onSaveLog))
				.setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.ServiceMode")), onServiceMode));
	}

	public static SimpleDialogEntity alertDeviceAlreadyTested(String device, Runnable onRestart, Runnable onContinue) {
		// A warning with two choices: the first pair restarts and the second continues. It has no
		// picture and no detail text.
		return DialogsCommons.getSimpleDialog(DialogStyle.WARNING, DialogImage.CASH_DEAD, null, V.L("Factory.DeviceAlreadyTested", device), null,
				V.L("Common.Buttons.Restart"), onRestart, V.L("Common.Buttons.Continue"), onContinue);
	}

	public static SimpleDialogEntity alertDeviceNotFound(String device, Runnable onRestart) {
		// A one-button alert: the null second label and action leave restart as the only choice.
		return DialogsCommons.getSimpleDialog(DialogStyle.ALERT, DialogImage.NOT_FOUND, null, V.L("Factory.DeviceNotFound", device), null,
				V.L("Common.Buttons.Restart"), onRestart, null, null);
	}

	public static SimpleDialogEntity alertFactoryTestError(String step, String error, BufferedImage image, Runnable onRepeat, Runnable onServiceMode) {
		// The only dialog here that passes a picture, the given image. The error text goes in as
		// detail, with service mode as the first pair and repeat as the second.
		return DialogsCommons.getSimpleDialog(DialogStyle.ALERT, DialogImage.BAD, image, V.L("Factory.StepError", step), error,
				V.L("Common.Buttons.ServiceMode"), onServiceMode, V.L("Common.Buttons.Repeat"), onRepeat);
	}

	public static SimpleDialogEntity confirmSkipTest(Runnable onCancel, Runnable onSkip) {
		// Same shape as confirmSkipAllTests: cancel as the first pair, the skip action as the
		// second, and DialogImage.NONE.
		return DialogsCommons.getSimpleDialog(DialogStyle.WARNING, DialogImage.NONE, null, V.L("Factory.SkipTestConfirm"), null,
				V.L("Common.Buttons.Cancel"), onCancel, V.L("Common.Buttons.Skip"), onSkip);
	}

	public static SimpleDialogEntity confirmSkipAllTests(Runnable onCancel, Runnable onSkipAll) {
		return DialogsCommons.getSimpleDialog(DialogStyle.WARNING, DialogImage.NONE, null, V.L("Factory.SkipAllTestsConfirm"), null,
				V.L("Common.Buttons.Cancel"), onCancel, V.L("Common.Buttons.SkipAll"), onSkipAll);
	}

	public static SimpleDialogEntity successActivationComplete(Runnable onShutdown) {
		// A success dialog with shutdown as its one button.
		return DialogsCommons.getSimpleDialog(DialogStyle.SUCCESSFUL, DialogImage.OK, null, V.L("Factory.ActivationComplete"), null,
				V.L("Common.Buttons.Shutdown"), onShutdown, null, null);
	}
}
