/*
 * Builds the two recovery-mode prompts, one to restore the database and one to recreate it. Each
 * returns a warning dialog with cancel on the left running onClose and a blue confirm button on
 * the right running the caller's callback. Neither method shows the dialog or acts on the database
 * itself.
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

/**
 * Диалоги режима восстановления. Обеспечивает отображение запросов на восстановление БД или на
 * ее пересоздание
 */
public class DialogsRecovery {
	/**
	 * A non-null fileTime is passed with the WithTime hint key; a null fileTime falls back to the
	 * plain hint key, so the caller may omit the time.
	 */
	public static SimpleDialogEntity alertNeedRestoreDB(String fileTime, Runnable onClose, Runnable onRestore) {
		return new SimpleDialogEntity(
				new SimpleDialogInfo().setStyle(DialogStyle.WARNING).setImage(DialogImage.CASH_DEAD)
						.setInformation(V.L("RecoveryMode.RestoreDatabase.Dialog.Title"))
						.setDescription(fileTime != null
								? V.L("RecoveryMode.RestoreDatabase.Dialog.Hint.WithTime", fileTime)
								: V.L("RecoveryMode.RestoreDatabase.Dialog.Hint")))
										.setLeftAction(
												new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose))
										.setRightAction(
												new DialogServerAction(
														new DialogActionInfo(V.L("Common.Buttons.Restore")).setSkin(UISkins.BUTTON_BLUE),
														onRestore));
	}

	/**
	 * Same layout as alertNeedRestoreDB, but all texts are fixed keys with no optional argument.
	 */
	public static SimpleDialogEntity recreateDBRequest(Runnable onClose, Runnable onRecreate) {
		return new SimpleDialogEntity(
				new SimpleDialogInfo().setStyle(DialogStyle.WARNING).setImage(DialogImage.CASH_DEAD)
						.setInformation(V.L("RecoveryMode.RecreateDatabase.Dialog.Title"))
						.setDescription(V.L("RecoveryMode.RecreateDatabase.Dialog.Hint")))
								.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose))
								.setRightAction(
										new DialogServerAction(
												new DialogActionInfo(V.L("Common.Buttons.Recreate")).setSkin(UISkins.BUTTON_BLUE),
												onRecreate));
	}

}
