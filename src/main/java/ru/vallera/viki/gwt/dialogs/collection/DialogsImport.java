/*
 * Static factories for the two results of a goods import. Each is a one-button dialog built
 * through DialogsCommons.getSimpleDialog.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;

/**
 * Dialogs of the import of goods.
 */
public class DialogsImport {

	public static SimpleDialogEntity importSuccessful(Runnable onClose) {
		// Success carries no detail text. The same GotIt button and onClose serve both results.
		return DialogsCommons.getSimpleDialog(DialogStyle.SUCCESSFUL, DialogImage.PRODUCTS, null, V.L("Import.Successful"), null,
				V.L("Common.Buttons.GotIt"), onClose, null, null);
	}

	public static SimpleDialogEntity importFail(String message, Runnable onClose) {
		// Failure passes the caller's message as the detail text and uses the warning variant of
		// the products image.
		return DialogsCommons.getSimpleDialog(DialogStyle.ALERT, DialogImage.PRODUCTS_WARN, null, V.L("Import.Fail"), message,
				V.L("Common.Buttons.GotIt"), onClose, null, null);
	}
}
