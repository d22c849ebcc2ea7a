/*
 * Builds two dialog entities for the emergency screen: a prompt about saving a log, and the main
 * failure window with service-mode and restart buttons. Each static method only assembles a
 * SimpleDialogEntity around the caller's callbacks and returns it; showing the dialog and running
 * the callbacks happen elsewhere.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.StartProductInfo;

/**
 * Пак диалогов аварийного окна и прочего связанного с каша умер.
 */
public class DialogsPanic {

	/**
	 * Warning-style prompt with skip on the left and a blue save-log button on the right. Both of
	 * these actions pass false as the third constructor argument, which the panic buttons do not.
	 */
	public static SimpleDialogEntity askSaveLog(Runnable onSaveLog, Runnable onSkip) {
		return new SimpleDialogEntity(
				new SimpleDialogInfo().setStyle(DialogStyle.WARNING).setImage(DialogImage.CASH_DEAD)
						.setInformation(V.L("Panic.SendLogToSupportTeam")))
								.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Skip")),
										onSkip, false))
								.setRightAction(
										new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.SaveLog"))
												.setSkin(UISkins.BUTTON_BLUE), onSaveLog, false));
	}

	/**
	 * Основное аварийное окно.
	 */
	public static SimpleDialogEntity panic(String information, String description, boolean fistStart,
			Runnable onServiceMode, Runnable onRestart) {
		// fistStart picks the caption key: true gives the after-update start-failure text, false
		// the cannot-continue text. information and description are set exactly as the caller
		// passed them.
		SimpleDialogEntity dialog = new SimpleDialogEntity(
				new SimpleDialogInfo().setStyle(DialogStyle.PANIC).setImage(DialogImage.CASH_DEAD)
						.setCaption(fistStart ? V.L("Panic.UnableToStartAfterUpdate") : V.L("Panic.UnableToContinueWork"))
						.setInformation(information).setDescription(description));
		// Only the label depends on StartProductInfo's standalone flag; both labels run
		// onServiceMode.
		dialog.setLeftAction(new DialogServerAction(new DialogActionInfo(StartProductInfo.getInstance().isStandalone() ? V.L("Menu.Exit") : V.L("Common.Buttons.ServiceMode")),
				onServiceMode));
		dialog.setRightAction(
				new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Restart")), onRestart));
		return dialog;
	}

}
