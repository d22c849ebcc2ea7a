/*
 * Builds the dialogs of a purchase's payment stage: error alerts, success screens after each
 * payment kind, bank-terminal and confirmation prompts, and the numeric payment-entry dialog. Each
 * static method returns a new entity wired to the caller's callbacks. inputPayment is the involved
 * one. It formats the purchase sums, shows a card or barter amount already paid, and attaches a
 * listener to its NumericAccumulator. That listener recomputes which payment buttons are enabled
 * each time the entered amount changes. getAlreadyPrefix supplies the start of that dialog's
 * already-paid caption.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import java.util.Optional;
import java.util.function.Consumer;

import ru.vallera.pos.bank.datastruct.BankTypeEnum;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BarterPaymentEntity;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.PaymentDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.payment.PaymentDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;

public class DialogsPayment {

	/**
	 * Denominations handed to the entry dialog through setNotes; the same array instance goes to
	 * every dialog built by inputPayment.
	 */
	private static final int[] NOTES = new int[] { 50, 100, 500, 1000, 5000 };

	/**
	 * Thin wrapper over DialogsCommons.getSimpleErrorDialog with fixed caption and button keys;
	 * message is passed through unchanged.
	 */
	public static SimpleDialogEntity alertErrorOnAddPayment(String message, Runnable onClose) {
		return DialogsCommons.getSimpleErrorDialog(V.L("Purchase.Payments.UnableToPay"), message,
				V.L("Common.Buttons.GotIt"), onClose);
	}

	/**
	 * The amount is set next to the give-receipt-and-change text; the blue change-given button is
	 * the only action.
	 */
	public static SimpleDialogEntity successCashPaymentCompleteWithChange(long amount, Runnable onAction) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.SUCCESSFUL)
				.setImage(DialogImage.CHANGE)
				.setInformation(V.L("Purchase.Payments.GiveReceiptAndChange"))
				.setAmount(amount))
						.setRightAction(new DialogServerAction(
								new DialogActionInfo().setText(V.L("Purchase.Payments.ChangeIsGivenButton"))
										.setSkin(UISkins.BUTTON_BLUE),
								onAction));
	}

	/**
	 * Only style, image and caption are set; no action is attached here.
	 */
	public static SimpleDialogEntity successTareOpeningComplete() {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.SUCCESSFUL)
				.setImage(DialogImage.ALCO)
				.setCaption(V.L("Purchase.OpenTare.ReceiptPrinted")));
	}

	/**
	 * Unlike the variant with change, it uses a caption instead of information text and sets no
	 * amount.
	 */
	public static SimpleDialogEntity successCashPaymentCompleteWithoutChange(Runnable onAction) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.SUCCESSFUL)
				.setImage(DialogImage.CHANGE)
				.setCaption(V.L("Purchase.Payments.GiveReceipt")))
						.setRightAction(new DialogServerAction(new DialogActionInfo()
								.setSkin(UISkins.BUTTON_BLUE)
								.setText(V.L("Purchase.Payments.ReceiptIsGiven")),
								onAction));
	}

	/**
	 * change decides the layout. A positive value sets information text plus the amount and labels
	 * the button change-given. Zero or a negative value sets only a caption and labels the button
	 * receipt-given. Example: change 0 takes the caption branch and no amount is set. The logic
	 * matches makeDialogWithChange, but with the card-and-slips image.
	 */
	public static SimpleDialogEntity successBankPaymentComplete(long change, Runnable onAction) {
		SimpleDialogInfo info = new SimpleDialogInfo()
				.setStyle(DialogStyle.SUCCESSFUL)
				.setImage(DialogImage.CARD_AND_SLIPS);
		if (change > 0L) {
			info.setInformation(V.L("Purchase.Payments.ReturnCardAndGiveReceiptAndChange"))
					.setAmount(change);
		} else {
			info.setCaption(V.L("Purchase.Payments.ReturnCardAndGiveReceipt"));
		}
		return new SimpleDialogEntity(info)
				.setRightAction(new DialogServerAction(new DialogActionInfo()
						.setSkin(UISkins.BUTTON_BLUE)
						.setText(change > 0L
								? V.L("Purchase.Payments.ChangeIsGivenButton")
								: V.L("Purchase.Payments.ReceiptIsGiven")),
						onAction, false));
	}

	/**
	 * Delegates to makeDialogWithChange with the change image.
	 */
	public static SimpleDialogEntity successInternetPaymentComplete(long change, Runnable onAction) {
		return makeDialogWithChange(new SimpleDialogInfo()
				.setStyle(DialogStyle.SUCCESSFUL)
				.setImage(DialogImage.CHANGE),
				change, onAction);
	}

	/**
	 * Same as successInternetPaymentComplete except for the products image.
	 */
	public static SimpleDialogEntity successBarterPaymentComplete(long change, Runnable onAction) {
		return makeDialogWithChange(new SimpleDialogInfo()
				.setStyle(DialogStyle.SUCCESSFUL)
				.setImage(DialogImage.PRODUCTS),
				change, onAction);
	}

	/**
	 * Mutates the passed info in place before wrapping it, so callers should hand in a fresh
	 * instance. The button text is chosen by the same change > 0 test. Example: change 1500 sets
	 * amount 1500 and the change-given label.
	 */
	private static SimpleDialogEntity makeDialogWithChange(SimpleDialogInfo info, long change, Runnable onAction) {
		if (change > 0L) {
			info.setInformation(V.L("Purchase.Payments.GiveReceiptAndChange"))
					.setAmount(change);
		} else {
			info.setCaption(V.L("Purchase.Payments.GiveReceipt"));
		}
		return new SimpleDialogEntity(info)
				.setRightAction(new DialogServerAction(new DialogActionInfo()
						.setSkin(UISkins.BUTTON_BLUE)
						.setText(change > 0L
								? V.L("Purchase.Payments.ChangeIsGivenButton")
								: V.L("Purchase.Payments.ReceiptIsGiven")),
						onAction, false));
	}

	/**
	 * qrCode selects one of two layouts. When non-null, the image is generated from qrCode, a
	 * fixed instruction text replaces message, and a print button is added. When null, the scan
	 * image and message are shown with only the cancel button.
	 */
	public static SimpleDialogEntity internetBankTerminalInstructions(String qrCode, String message, Runnable onCancel, Runnable onPrint) {
		SimpleDialogInfo info = new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setDescription("");

		if (qrCode != null) {
			info.setImageContent(DialogsCommons.generateQRCodeImage(qrCode)).setInformation("Дайте покупателю отсканировать данный QR\u2011код и дождитесь выполнения операции");
		} else {
			info
					.setImage(DialogImage.SCAN)
					.setInformation(message);
		}
		// Cancel is present in both layouts; this DialogServerAction constructor takes the
		// runnable first and the label second.
		SimpleDialogEntity result = new SimpleDialogEntity(info).setLeftAction(new DialogServerAction(onCancel, V.L("Common.Buttons.Cancel")));

		// Same test as above, so the print button exists only alongside a QR image.
		if (qrCode != null) {
			result.setRightAction(new DialogServerAction(new DialogActionInfo().setText(V.L("Common.Buttons.PrintQrCode")), onPrint, false));
		}
		return result;
	}

	public static SimpleDialogEntity warnFollowBankTerminalInstructions() {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.BANK)
				.setDescription("")
				.setInformation(V.L("Purchase.Payments.FollowBankTerminalInstructions")));
	}

	/**
	 * taxMode must be non-null, because its label is read and passed along with the description
	 * key.
	 */
	public static SimpleDialogEntity alertTaxModeAbsent(TaxMode taxMode, Runnable onClose) {
		return DialogsCommons.getErrorGotItBad(V.L("Purchase.Error"), V.L("Purchase.RefundByCheck.Error.Description", taxMode.getLabel()), onClose);
	}

	/**
	 * Three exits: delete on the left runs onRemove, repeat on the right runs onRepeat, and a
	 * close action built with null action info runs onClose.
	 */
	public static SimpleDialogEntity alertUTMNotAvailable(Runnable onRemove, Runnable onRepeat, Runnable onClose) {
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.BAD)
						.setCaption(V.L("Purchase.Payments.UTMNotAvailable"))
						.setDescription(V.L("Purchase.Payments.UTMNotAvailableRepeat")))
								.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Delete")),
										onRemove))
								.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")),
										onRepeat))
								.setCloseAction(new DialogServerAction(null, onClose));
	}

	/**
	 * Only a repeat button and a close action; the description is the caller's text.
	 */
	public static SimpleDialogEntity alertBankError(String description, Runnable onRepeat, Runnable onClose) {
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.BANK)
						.setCaption(V.L("Purchase.Payments.BankError"))
						.setDescription(description))
								.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")),
										onRepeat))
								.setCloseAction(new DialogServerAction(null, onClose));

	}

	/**
	 * Unlike alertBankError, no close action is set, so repeat is the only attached action.
	 */
	public static SimpleDialogEntity alertBankVoidError(String message, Runnable onRepeat) {
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setImage(DialogImage.BANK)
						.setCaption(V.L("Purchase.Payments.BankError"))
						.setDescription(message))
								.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")),
										onRepeat));
	}

	/**
	 * sum is shown with info. Cancel on the left runs onDecline, and the blue done button on the
	 * right runs onConfirm.
	 */
	public static SimpleDialogEntity warnConfirmBankPaymentOnExternalTerminal(String info, long sum, Runnable onConfirm, Runnable onDecline) {
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setStyle(DialogStyle.WARNING)
						.setImage(DialogImage.BANK)
						.setInformation(info)
						.setAmount(sum))
								.setLeftAction(new DialogServerAction(
										onDecline,
										V.L("Common.Buttons.Cancel")))
								.setRightAction(new DialogServerAction(
										new DialogActionInfo(V.L("Common.Buttons.Done")).setSkin(UISkins.BUTTON_BLUE),
										onConfirm, false));
	}

	/**
	 * Same layout as the external-terminal prompt, but with the products-warning image and a
	 * cancel action built from a DialogActionInfo with false as the third argument.
	 */
	public static SimpleDialogEntity warnConfirmBarterPayment(String info, long sum, Runnable onConfirm, Runnable onDecline) {
		return new SimpleDialogEntity(
				new SimpleDialogInfo()
						.setStyle(DialogStyle.WARNING)
						.setImage(DialogImage.PRODUCTS_WARN)
						.setInformation(info)
						.setAmount(sum))
								.setLeftAction(new DialogServerAction(
										new DialogActionInfo(V.L("Common.Buttons.Cancel")),
										onDecline,
										false))
								.setRightAction(new DialogServerAction(
										new DialogActionInfo(V.L("Common.Buttons.Done")).setSkin(UISkins.BUTTON_BLUE),
										onConfirm, false));
	}

	/**
	 * Shifts on the left, blue go-to-purchase on the right.
	 */
	public static SimpleDialogEntity warnConfirmNotFinishedPurchase(Runnable onGoToShifts, Runnable onContinue) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setCaption(V.L("Purchase.UncompletedPurchase"))
				.setImage(DialogImage.CHANGE))
						.setLeftAction(new DialogServerAction(
								new DialogActionInfo(V.L("Purchase.Buttons.Shifts")),
								onGoToShifts))
						.setRightAction(new DialogServerAction(
								new DialogActionInfo(V.L("Purchase.Buttons.GoToPurchase"))
										.setSkin(UISkins.BUTTON_BLUE),
								onContinue));
	}

	/**
	 * Cancel-receipt on the left, blue print-purchase on the right.
	 */
	public static SimpleDialogEntity warnChooseActionOnNotFinishedPurchase(Runnable onCancel, Runnable onPrint) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setCaption(V.L("Purchase.CompletePurchase"))
				.setImage(DialogImage.PRINTER)
				.setStyle(DialogStyle.WARNING))
						.setLeftAction(new DialogServerAction(
								new DialogActionInfo(V.L("Common.Buttons.CancelReceipt")),
								onCancel))
						.setRightAction(new DialogServerAction(
								new DialogActionInfo(V.L("Purchase.Buttons.PrintPurchase"))
										.setSkin(UISkins.BUTTON_BLUE),
								onPrint));
	}

	/**
	 * Chooses one of four fixed prefixes: isSale picks the outer pair and isOutflow the inner one.
	 * inputPayment appends the payment kind to the result.
	 */
	public static String getAlreadyPrefix(PurchaseEntity purchase) {
		return purchase.isSale()
				? purchase.isOutflow()
						? "К выплате "
						: "Получено "
				: purchase.isOutflow()
						? "Возвращено "
						: "К возврату ";
	}

	/**
	 * Same two-by-two sale/outflow choice as getAlreadyPrefix, but the result is a suffix starting
	 * with a space.
	 */
	public static String getLeftSuffix(PurchaseEntity purchase) {
		return purchase.isSale()
				? purchase.isOutflow()
						? " к выплате"
						: " к оплате"
				: purchase.isOutflow()
						? " к возврату выплаты"
						: " к возврату";
	}

	public static PaymentDialogEntity inputPayment(
			PurchaseEntity purchase,
			Consumer<Long> onCashPayment,
			Consumer<Long> onBankPayment,
			Consumer<Long> onBarterPayment,
			Consumer<Long> onInternetPayment,
			Runnable onClose) {
		// A discount total above zero switches both titles to the with-discount keys.
		boolean hasDiscount = purchase.getDiscountValueTotal() > 0L;
		boolean isSale = purchase.isSale();
		String TOTAL_TITLE = hasDiscount ? V.L("Purchase.Payment.TotalWithDiscount") : V.L("Purchase.Payment.Total");
		String ALREADY_PREFIX = getAlreadyPrefix(purchase);
		// Three flags (sale or not, outflow or not, discount or not) select one of eight keys.
		// Example: a sale that is not an outflow and has discount 500 gives
		// Purchase.SumToPayWithDiscount.
		String TO_PAY_TITLE = isSale
				? purchase.isOutflow()
						? hasDiscount ? V.L("Purchase.SumToOutflowWithDiscount") : V.L("Purchase.SumToOutflow")
						: hasDiscount ? V.L("Purchase.SumToPayWithDiscount") : V.L("Purchase.SumToPay")
				: purchase.isOutflow()
						? hasDiscount ? V.L("Purchase.SumToOutflowRefundWithDiscount") : V.L("Purchase.SumToOutflowRefund")
						: hasDiscount ? V.L("Purchase.SumToRefundWithDiscount") : V.L("Purchase.SumToRefund");

		// Sums are long values divided by 100.0 before formatting. Example: an unpaid sum of 12345
		// reaches format as 123.45.
		NumericAccumulator accumulator = new NumericAccumulator(2);
		String formatToPay = accumulator.format(purchase.calculateNotPaidPayableSum() / 100.0);
		String formatTotal = accumulator.format(purchase.getTotalSum() / 100.0);
		// The header text depends on isInflowOrOutflowRefund. The already-paid caption and sum
		// start as null and are filled below only when a card or barter payment exists.
		PaymentDialogEntity paymentEntity = new PaymentDialogEntity(
				new PaymentDialogInfo()
						.setText(purchase.isInflowOrOutflowRefund() ? "Получено" : "К выплате")
						.setPurchaseSum(formatTotal)
						.setNotes(NOTES),
				accumulator)
						.setToPayCaption(TO_PAY_TITLE)
						.setTotalCaption(TOTAL_TITLE)
						.setToPaySum(formatToPay)
						.setAlreadyPayCaption(null)
						.setAlreadyPaySum(null);

		// Only the first card payment and the first barter payment are considered.
		BankCardPaymentEntity bankPayment = purchase.getPayments().stream()
				.filter(payment -> payment instanceof BankCardPaymentEntity)
				.map(payment -> (BankCardPaymentEntity) payment)
				.findFirst()
				.orElse(null);
		PaymentEntity barterPayment = purchase.getPayments().stream()
				.filter(payment -> payment instanceof BarterPaymentEntity)
				.findFirst()
				.orElse(null);
		// A card payment takes precedence over barter, so at most one already-paid line is set.
		// The card suffix depends on whether the bank type is INTERNET_BANKING.
		if (bankPayment != null) {
			paymentEntity.setAlreadyPayCaption(ALREADY_PREFIX + (bankPayment.getBankType() == BankTypeEnum.INTERNET_BANKING ? "WebMoney" : "картой"))
					.setAlreadyPaySum(accumulator.format(bankPayment.getSumPay().longValue() / 100.0));
		} else if (barterPayment != null) {
			paymentEntity.setAlreadyPayCaption(ALREADY_PREFIX + "встречным\nпредоставлением")
					.setAlreadyPaySum(accumulator.format(barterPayment.getSumPay().longValue() / 100.0));
		}

		// Cashless buttons are created only for non-null callbacks. Each button passes the
		// accumulator's sum at click time, not at build time.
		if (onBankPayment != null) {
			paymentEntity.setBankPayment(new DialogServerAction(
					new DialogActionInfo().setSkin(UISkins.BANK_PAYMENT_BUTTON),
					() -> onBankPayment.accept(accumulator.getSum()),
					false));
		}

		if (onBarterPayment != null) {
			paymentEntity.setBarterPayment(new DialogServerAction(
					new DialogActionInfo(),
					() -> onBarterPayment.accept(accumulator.getSum()),
					false));
		}

		if (onInternetPayment != null) {
			paymentEntity.setInternetPayment(new DialogServerAction(
					new DialogActionInfo(),
					() -> onInternetPayment.accept(accumulator.getSum()),
					false));
		}

		// The cash button is always created. It is hidden when onCashPayment is null and starts
		// disabled until the listener enables it.
		DialogServerAction action = new DialogServerAction(
				new DialogActionInfo(V.L("Purchase.Payments.CashButton"))
						.setSkin(UISkins.BUTTON_BLUE),
				() -> onCashPayment.accept(accumulator.getSum()),
				false);
		action.setVisible(onCashPayment != null);
		action.setEnabledInner(false);
		paymentEntity.setCashPayment(action);

		// Fires on every accumulator change. It copies the text into the input, then checks the
		// entered amount against the unpaid sum recomputed at that moment.
		accumulator.setListener((s, aLong) -> {
			paymentEntity.getInput().set(s);
			// Cashless rule: if a cash payment exists, only 0 or exactly the unpaid sum; otherwise
			// there must be no cashless payment and the amount must not exceed the unpaid sum.
			// Example: unpaid 50000, no payments, entry 60000 gives false.
			boolean cashlessEnabled = purchase.hasPayment(CashPaymentEntity.class)
					? aLong == 0L || aLong == purchase.calculateNotPaidPayableSum()
					: purchase.noneCashlessPayment() && aLong <= purchase.calculateNotPaidPayableSum();
			boolean refund = purchase.isOutflowOrInflowRefund();
			// Cash rule: with a cashless payment present, the refund flag requires exactly the
			// unpaid sum, otherwise at least that sum. With none, a refund needs 0 < amount ≤
			// unpaid, otherwise any nonzero amount. Example: not a refund, unpaid 50000, no
			// payments, entry 60000 gives true.
			boolean cashEnabled = purchase.hasCashlessPayment()
					? refund
							? aLong == purchase.calculateNotPaidPayableSum()
							: aLong >= purchase.calculateNotPaidPayableSum()
					: refund
							? aLong > 0L && aLong <= purchase.calculateNotPaidPayableSum()
							: aLong != 0L;

			// The Optional wrapper skips buttons that were not created because their callback was
			// null.
			Optional.ofNullable(paymentEntity.getBankPayment()).ifPresent(p -> p.setEnabled(cashlessEnabled));
			Optional.ofNullable(paymentEntity.getBarterPayment()).ifPresent(p -> p.setEnabled(cashlessEnabled));
			Optional.ofNullable(paymentEntity.getInternetPayment()).ifPresent(p -> p.setEnabled(cashlessEnabled));
			Optional.ofNullable(paymentEntity.getCashPayment()).ifPresent(p -> p.setEnabled(cashEnabled));
		});

		// The close action carries no action info and only runs onClose.
		paymentEntity.setCloseAction(new DialogServerAction(null, onClose));

		return paymentEntity;
	}

}
