/*
 * Attaches a customer identifier (phone, loyalty card or email) to the current check, or removes
 * the one already attached. executeSynced either opens an input dialog or handles a card, phone or
 * email handed in directly; every save path ends in addAddress, which either updates the existing
 * customer or builds a new one, looks it up through the hub, and registers it with CheckService
 * and PurchaseManager. shouldBeDeleted makes the dialog's right button delete instead of save; it
 * starts true when the check already has a customer and is cleared for good once the input or
 * toggle changes. init must have delivered cs, fp and hub before executeSynced, which uses them
 * without null checks.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.CustomerInsertType;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.utils.EmailUtils;
import ru.vallera.utils.PhoneUtils;
import ru.vallera.utils.PokupaikaUtils;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.CustomerDataEventListener;
import ru.vallera.viki.core.scenarios.purchase.CalculateDiscountsScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.AddCustomerAddressScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.AddCustomerParams;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.card.CardBorderInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.CardToggle;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.start.server.hub.domain.ResultType;

public class AddCustomerAddressScenarioImpl implements AddCustomerAddressScenario, CustomerDataEventListener {

    private static final Logger log = LoggerFactory.getLogger(AddCustomerAddressScenarioImpl.class);

    private CardInputDialogEntity content;
    private CheckService cs;
    private FiscalPrinter fp;
    private HubServerBridge hub;

    private Supplier<PurchaseEntity> purchaseSupplier;
    /**
     * Created in initContent, so these three stay null when the scenario runs without a dialog;
     * enterData checks for that.
     */
    private CardBorderInput addressInput;
    private CardToggle doSendToCustomer;
    private VikiStringProperty saveOrDeleteButtonCaptionProperty;

    private final AtomicBoolean shouldBeDeleted = new AtomicBoolean(false); // Флаг, что по rightAction нужно не сохранить, а удалить
    /**
     * True except during the brief card-not-found revalidation in addAddress, where the
     * validator's second rule reads it.
     */
    private final AtomicBoolean cardValid = new AtomicBoolean(true);

    @Nullable
    private PurchaseCustomerEntity initialCustomer;

    @UI
    private DialogManager dialogManager;

    @UI
    private PurchaseManager purchaseManager;

    @Use
    private CalculateDiscountsScenario calculateDiscounts;

    @Use
    private CheckOperationAvailableScenario checkOperationAvailableScenario;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
    }

    @Override
    public void executeSynced(AddCustomerParams customerParams) {
        purchaseSupplier = customerParams.getPurchaseSupplier();
        // getCheck may return null; then there is no initial customer and the button starts in
        // Save mode.
        PurchaseEntity purchase = cs.getCheck();
        initialCustomer = (purchase != null) ? purchase.getCustomer() : null;
        shouldBeDeleted.set(initialCustomer != null);

        if (customerParams.hasNoCustomer()) {
            showDialog();
        } else {

            // Priority is card, then phone, then email; when neither card nor phone is set,
            // onEmail gets whatever getEmail returns.
            if (customerParams.getCard() != null) {
                onCardNumber(customerParams.getCard());
            } else if (customerParams.getPhone() != null) {
                onPhoneNumber(customerParams.getPhone());
            } else {
                onEmail(customerParams.getEmail());
            }
        }
    }

    private void showDialog() {
        initContent();
        refreshFields();
        dialogManager.showDialog(content);

        // Focus is set after showDialog so that the first field of the displayed dialog receives
        // it.
        content.focusFirst();
    }

    private void refreshFields() {
        if (initialCustomer != null) {
            addressInput.setInputValue(initialCustomer.getInsertValue());
            // The toggle is read-only when the existing customer has no data for the check.
            doSendToCustomer.init(initialCustomer.isSendPurchaseToCustomer())
                    .setReadOnly(initialCustomer.getDataForCheck() == null);
            saveOrDeleteButtonCaptionProperty.set(V.L("Common.Buttons.Delete"));
        } else {
            addressInput.setInputValue(null);
            doSendToCustomer.init(false);
            saveOrDeleteButtonCaptionProperty.set(V.L("Common.Buttons.Save"));
        }
    }

    private void initContent() {
        CardInputDialogInfo dialogInfo = new CardInputDialogInfo()
                .setHeader("Введите номер телефона, карты «Покупай-ка» или email")
                .setAdditionalStyle("edit-customer");

        addressInput = new CardBorderInput("Данные покупателя", KeyboardFactory.stringKeyboard(KeyboardLayout.NUMPAD))
                .required("Не указан телефон, карта «Покупай-ка» или email");

        // The value must pass at least one of the phone, email or card formats, and then the
        // cardValid flag; the same three predicates are re-checked in onSaveOrDelete.
        addressInput.getValidator()
                .and(((Predicate<String>) PhoneUtils::validate).or(EmailUtils::validate).or(PokupaikaUtils::validate),
                        "Неверный телефон, карта «Покупай-ка» или email")
                .and(s -> cardValid.get(),
                        "Карта не найдена, проверьте введенные данные");

        doSendToCustomer = new CardToggle("Отправить чек покупателю")
                .init(false);

        // The send-to-customer toggle is shown only when the fiscal printer reports useFN.
        doSendToCustomer.setVisible(fp.getInfo().useFN());

        CardGroup cardItems = new CardGroup()
                .addItems(addressInput, doSendToCustomer);

        saveOrDeleteButtonCaptionProperty = new VikiStringProperty(V.L("Common.Buttons.Save"));

        content = new CardInputDialogEntity(dialogInfo)
                .setRightAction(new DialogServerAction(new DialogActionInfo(saveOrDeleteButtonCaptionProperty.get())
                        .setSkin(ButtonSkin.getAddSkin()),
                        this::onSaveOrDelete,
                        saveOrDeleteButtonCaptionProperty))
                .setLeftAction(new DialogServerAction(this::completeScenario,
                        V.L("Common.Buttons.Cancel")))
                .addItems(cardItems);

        doSendToCustomer.setOnChangeValue(b -> {
            // Restoring the toggle to the initial customer's value keeps Delete mode; any other
            // value switches the button to Save.
            if (initialCustomer != null && b == initialCustomer.isSendPurchaseToCustomer()) {
                return;
            }

            // compareAndSet makes the switch to Save happen once; once cleared, the flag is never
            // set back to true during this run, even if the original value is restored.
            if (shouldBeDeleted.compareAndSet(true, false)) {
                saveOrDeleteButtonCaptionProperty.set(V.L("Common.Buttons.Save"));
            }
        });

        addressInput.setDisplayMapper(this::formatInput);
        addressInput.setOnChangeValue(s -> {
            // Clears any earlier not-found error as soon as the cashier edits the input.
            addressInput.setInvalid(false);
            if (initialCustomer != null && StringUtils.equals(initialCustomer.getInsertValue(), s)) {
                return;
            }

            // Данные изменены - кнопка снова сохраняет, а не удаляет
            if (shouldBeDeleted.compareAndSet(true, false)) {
                saveOrDeleteButtonCaptionProperty.set(V.L("Common.Buttons.Save"));
            }
        });
    }

    /**
     * Example: "PP-123" starts with a card prefix and is passed to PokupaikaUtils.removePrefix;
     * any value starting with "0" is treated the same way, while other values go to the partial
     * phone display.
     */
    private String formatInput(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        return (StringUtils.startsWithAny(value, "PP-", "PK-", "0")) ?
                PokupaikaUtils.removePrefix(value) :
                PhoneUtils.displayPartialPhoneIfMatches(value);
    }

    private void onSaveOrDelete() {
        if (shouldBeDeleted.get()) {
            onDelete();

            return;
        }

        if (CardValidator.valid(content.getItems())) {
            String address = addressInput.getResult();
            boolean sendToCustomer = doSendToCustomer.getResult();

            // Card is checked first, so a value matching both the card and the phone format is
            // saved as a card; cards are stored in upper case.
            if (PokupaikaUtils.validate(address)) {
                addAddress(CustomerInsertType.CARD, address.toUpperCase(), sendToCustomer);
            } else if (PhoneUtils.validate(address)) {
                addAddress(CustomerInsertType.PHONE, PhoneUtils.extractPhoneNumber(address), sendToCustomer);
            } else if (EmailUtils.validate(address)) {
                addAddress(CustomerInsertType.EMAIL, address, sendToCustomer);
            }
        }
    }

    private void addAddress(CustomerInsertType insertType, String value, boolean sendToCustomer) {
        // Editing path: same insert type and a case-insensitively equal value only updates the
        // send flag and re-registers the existing entity, without a hub lookup.
        if (initialCustomer != null && isSame(initialCustomer, insertType, value)) { //редактируем
            initialCustomer.setSendPurchaseToCustomer(sendToCustomer);
            cs.addCustomer(initialCustomer, purchaseSupplier);
            purchaseManager.setCustomerAddress(initialCustomer.getInsertValue(), initialCustomer.isLoyal(),
                    initialCustomer.getFormattedDiscount());
        } else { //добавляем покупателя
            PurchaseCustomerEntity entity = new PurchaseCustomerEntity(insertType, value);

            entity.setSendPurchaseToCustomer(sendToCustomer);

            // Null when the hub is inactive or the search throws; a phone or email then still
            // becomes a non-loyal customer, but a card does not.
            CustomerMeta customer = getKabinetCustomer(entity);

            if (customer != null) {
                entity.setLoyal(true)
                        .setEmail(customer.getEmail())
                        .setPhone(customer.getPhone());

                // The entered card is passed to the lookup only for card entries; for phone or
                // email, getCard receives null.
                String givenCard = (insertType == CustomerInsertType.CARD) ? value : null;
                String foundCard = customer.getCard(givenCard);
                entity.setCard(foundCard);

                // A customer with neither email nor phone has nothing to send the check to, so the
                // flag is forced off.
                if (customer.getEmail() == null && customer.getPhone() == null) {
                    entity.setSendPurchaseToCustomer(false);
                }

                if (customer.getLoyalData() != null) {
                    entity.setDiscount(customer.getLoyalData().getDiscount())
                            .setDiscountType(parseCashDiscountTypeFromKabinet(customer.getLoyalData().getDiscountType()));
                }

                if (customer.hasCards()) {
                    purchaseManager.setCardExists(true);
                }
            } else if (insertType == CustomerInsertType.CARD && value != null) {
                if (content != null) {
                    content.blurCurrentItem();
                    cardValid.set(false);
                    dialogManager.showDialog(content);
                    content.focusFirst();
                    CardValidator.valid(content.getItems());
                    cardValid.set(true);
                } else {
                    dialogManager.showDialog(DialogsCommons.getErrorGotItBad("Карта не найдена",
                            value, this::completeScenario));
                }

                // Returning here skips completeScenario, leaving the scenario open for another
                // attempt.
                return;
            }

            // Runs the availability check with true before the new customer is added to the check.
            checkOperationAvailableScenario.runWith(true);
            cs.addCustomer(entity, purchaseSupplier);
            purchaseManager.setCustomerAddress(entity.getInsertValue(), entity.isLoyal(),
                    entity.getFormattedDiscount());
        }

        completeScenario();
    }

    /**
     * Only PERCENT and SUM are mapped; null stays null, and any other value is logged and also
     * yields null, leaving the discount type unset.
     */
    private DiscountType parseCashDiscountTypeFromKabinet(ResultType kabinetType) {
        if (kabinetType == null) {
            return null;
        }

        switch (kabinetType) {
            case PERCENT:
                return DiscountType.PERCENT;
            case SUM:
                return DiscountType.SUM;
            default:
                log.warn("Unknown discount type '{}' in kabinet customer", kabinetType);
                return null;
        }
    }

    /**
     * Insert types must match exactly, but values are compared ignoring case, so "pp-1" matches a
     * stored "PP-1".
     */
    private boolean isSame(PurchaseCustomerEntity initialCustomer, CustomerInsertType insertType, String value) {
        return initialCustomer.getInsertType() == insertType && StringUtils.equalsIgnoreCase(initialCustomer.getInsertValue(), value);
    }

    private void onDelete() {
        cs.deleteCustomer();
        PurchaseEntity check = cs.getCheck();

        // If deleting the customer left no current check, the purchase is completed; otherwise
        // only the customer display is cleared and the card flag is recomputed from the remaining
        // check.
        if (check == null) {
            purchaseManager.doPurchaseComplete();
        } else {
            purchaseManager.setCustomerAddress(null, false, null); //удаляем данные о покупателе
            purchaseManager.setCardExists(check.containsCard());
        }

        completeScenario();
    }

    private CustomerMeta getKabinetCustomer(PurchaseCustomerEntity customerEntity) {
        if (hub.isActive()) {
            // Discounts are recalculated with false before the lookup; both happen only when the
            // hub is active.
            calculateDiscounts.runWith(false);

            try {
                // The spinner is shown before the blocking search; this method does not hide it.
                dialogManager.showSpinner(V.L("Customer.CheckSpinner"));

                return hub.searchCustomer(customerEntity.getPhone(),
                        customerEntity.getEmail(),
                        customerEntity.getCard());
            } catch (Exception e) {
                // The exception is passed as the last argument, so SLF4J logs its stack trace
                // after filling the three placeholders.
                log.error("Cannot validate customer with phone {} and email {} and card {}",
                        customerEntity.getPhone(),
                        customerEntity.getEmail(),
                        customerEntity.getCard(), e);

                return null;
            }
        }

        return null;
    }

    /**
     * Direct entry always requests sending the check; enterData copies the value into the input
     * first, so the card-not-found path re-shows the dialog with it.
     */
    @Override
    public void onCardNumber(String card) {
        enterData(card);

        addAddress(CustomerInsertType.CARD, card, true);
    }

    @Override
    public void onPhoneNumber(String phoneNumber) {
        enterData(phoneNumber);

        // The phone is normalised by extractPhoneNumber here, the same as in the dialog path.
        addAddress(CustomerInsertType.PHONE, PhoneUtils.extractPhoneNumber(phoneNumber), true);
    }

    @Override
    public void onEmail(String email) {
        enterData(email);

        addAddress(CustomerInsertType.EMAIL, email, true);
    }

    private void enterData(String value) {
        if (addressInput != null) {
            addressInput.setInputValue(value);
        }
    }

}
