/*
 * Collects a phone number in a card dialog and registers an order through the hub. initContent()
 * builds the dialog, which holds the message text, a required phone input checked by
 * PhoneUtils.validate, and, when one is given, a read-only promo code. It also stores the params
 * for later use. Send runs sendRequest(), which validates every card item, extracts the number and
 * calls makeOrder(). makeOrder() shows a spinner and returns a success or failure dialog. Cancel,
 * the hidden close action and the buttons on both result dialogs all call completeScenario.
 */
package ru.vallera.viki.touch.scenarios.shifts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.utils.PhoneUtils;
import ru.vallera.viki.core.scenarios.shifts.MakeOrderParams;
import ru.vallera.viki.core.scenarios.shifts.MakeOrderScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardRichText;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.HubServerBridge;

public class MakeOrderScenarioImpl implements MakeOrderScenario {
	private static final Logger log = LoggerFactory.getLogger(MakeOrderScenarioImpl.class);

	/**
	 * content and phoneInput are rebuilt on every executeSynced call. sendRequest and formatInput
	 * read the most recently built ones.
	 */
	private CardInputDialogEntity content;
	private HubServerBridge hub;
	private CardInput phoneInput;
	private MakeOrderParams params;

	@UI
	private DialogManager dialogManager;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, (srv) -> hub = srv);
	}

	@Override
	public void executeSynced(MakeOrderParams params) {
		// The dialog must be built before it is shown, and focusFirst is called only after it is
		// on screen.
		initContent(params);
		dialogManager.showDialog(content);
		content.focusFirst();
	}

	private void initContent(MakeOrderParams params) {
		// The params are kept so that makeOrder can read the promo code and tag after the dialog
		// is gone.
		this.params = params;

		CardInputDialogInfo dialogInfo = new CardInputDialogInfo()
				.setHeader(V.L("OrderCreation.Dialog.Header"))
				.setAdditionalStyle("make-order");

		phoneInput = new CardInput(V.L("OrderCreation.Dialog.Title"), KeyboardFactory.phoneKeyboard())
				.required(V.L("OrderCreation.Dialog.Forbidden.NoPhone"));

		// An empty value fails with the "no phone" message. A non-empty value that
		// PhoneUtils.validate rejects fails with the "wrong phone" message.
		phoneInput.getValidator().and(PhoneUtils::validate, V.L("OrderCreation.Dialog.Forbidden.WrongPhone"));
		phoneInput.setDisplayMapper(this::formatInput);

		CardRichText text = new CardRichText(params.getMessage());

		content = new CardInputDialogEntity(dialogInfo)
				.setRightAction(new DialogServerAction((Runnable) this::sendRequest, VikiStringProperty.of(V.L("Common.Buttons.Send"))))
				.setLeftAction(new DialogServerAction(this::completeScenario, V.L("Common.Buttons.Cancel")))
				.setCloseAction(new DialogServerAction((Runnable) this::completeScenario).setVisible(false))
				.addItems(text, phoneInput);

		// The promo code field is added only when the code is non-null. It is placed after the
		// phone input and is read-only.
		if (params.getPromoCode() != null) {
			content.addItems(new CardInput(V.L("OrderCreation.PromoCode"))
					.setReadOnly(true)
					.init(params.getPromoCode()));
		}
	}

	private String formatInput(String value) {
		// The invalid mark is cleared every time the value is formatted, so typing removes an
		// earlier error highlight.
		phoneInput.setInvalid(false);
		// A null or empty value is shown as an empty string and is not passed to PhoneUtils.
		if (value == null || value.isEmpty()) {
			return "";
		} else {
			return PhoneUtils.displayPartialPhoneIfMatches(value);
		}
	}

	private void sendRequest() {
		// If any item fails validation, nothing new is shown and the input dialog stays open.
		if (CardValidator.valid(content.getItems())) {
			dialogManager.showDialog(makeOrder(PhoneUtils.extractPhoneNumber(phoneInput.getResult())));
		}
	}

	private SimpleDialogEntity makeOrder(String phone) {
		try {
			dialogManager.showSpinner(V.L("OrderCreation.Dialog.Wait"));
			// A true result gives the success dialog. A false result, or any exception (which is
			// logged with the phone), gives the failure dialog.
			return hub.makeOrder(phone, params.getPromoCode(), params.getTag())
					? getSuccessDialog()
					: getFailDialog();
		} catch (Exception e) {
			log.error("Cannot register order for phone {}", phone, e);
			return getFailDialog();
		}
	}

	private SimpleDialogEntity getSuccessDialog() {
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setStyle(DialogStyle.SUCCESSFUL)
						.setImage(DialogImage.OK)
						.setCaption(V.L("OrderCreation.Dialog.Successful.Caption"))
						.setDescription(V.L("OrderCreation.Dialog.Successful.Description"))
		).setRightAction(new DialogServerAction(
				new DialogActionInfo(V.L("Common.Buttons.Thanks")).setSkin(UISkins.BUTTON_BLUE),
				(Runnable) this::completeScenario
		));
	}

	private SimpleDialogEntity getFailDialog() {
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setStyle(DialogStyle.ALERT)
						.setImage(DialogImage.BAD)
						.setCaption(V.L("OrderCreation.Dialog.Failed.Caption"))
						.setDescription(V.L("OrderCreation.Dialog.Failed.Description"))
		).setRightAction(new DialogServerAction(
				new DialogActionInfo(V.L("Common.Buttons.GotIt")),
				(Runnable) this::completeScenario
		));
	}
}
