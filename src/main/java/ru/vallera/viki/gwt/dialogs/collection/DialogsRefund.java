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
 * Dialogs of refunds.
 */
public class DialogsRefund {

	/**
	 * The cash drawer has less money than the refund needs; the missing sum is shown.
	 */
	public static SimpleDialogEntity alertNotEnoughMoneyForRefund(String caption, long notEnoughSum, Runnable onClose) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.ALERT)
				.setImage(DialogImage.CHANGE)
				.setCaption(caption)
				.setAmount(notEnoughSum))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onClose));
	}

	/**
	 * The refund is done: give the receipt and the sum.
	 */
	public static SimpleDialogEntity successRefund(String caption, long sum, Runnable onReady) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.SUCCESSFUL)
				.setImage(DialogImage.CHANGE)
				.setCaption(caption)
				.setAmount(sum))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Ready")).setSkin(UISkins.BUTTON_BLUE), onReady));
	}
}
