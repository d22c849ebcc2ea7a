/*
 * Edits one position of the open purchase through a card dialog. executeSynced loads the check,
 * recalculates discounts, finds the position by id and builds the dialog in getDialogEntity.
 * getDialogEntity stores its inputs in fields: price, quantity, tax, goods attribute, agent
 * selectors and discount toggles. onSave later reads those same fields, so it depends on the
 * dialog built for the current position. Saving applies the edits to a light copy of the position
 * and passes it to the tech process, then refreshes the purchase screen. Deleting hands the
 * position to another scenario.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.StringUtils.stripEnd;
import static ru.vallera.pos.check.BigDecimalConverter.convertQuantity;
import static ru.vallera.pos.check.BigDecimalConverter.fromString;
import static ru.vallera.pos.check.BigDecimalConverter.toCurrency;
import static ru.vallera.pos.settings.SettingsManager.getSettings;
import static ru.vallera.viki.core.utils.UIMapper.mapToUIPosition;
import static ru.vallera.viki.core.utils.UIMapper.toPurchaseSubtotal;
import static ru.vallera.viki.dependencies.VikiBundleManager.getBeanWhenAvailable;
import static ru.vallera.viki.gwt.keyboard.KeyboardFactory.doubleKeyboard;
import static ru.vallera.viki.user.VikiRight.PRICE_CHANGE;
import static ru.vallera.viki.user.VikiRight.QUANTITY_DECREASE;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.ManualAdvertisingActionEntity;
import ru.vallera.pos.check.ManualPositionAdvertisingActionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PositionTobaccoEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.agents.AgentType;
import ru.vallera.pos.fiscalprinter.agents.AvailableAgent;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.start.loyal.ManualAction;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.pos.weight.WeightUtils;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.scenarios.purchase.CalculateDiscountsScenario;
import ru.vallera.viki.core.scenarios.purchase.products.DeletePositionScenario;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionParams;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionScenario;
import ru.vallera.viki.document.PurchaseItemData;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.dialog.card.CardDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdown;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdownOption;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputBase;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.CardToggle;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;

/**
 * Each executeSynced call overwrites the purchase, position, dialog and input fields, so they
 * describe only the most recent edit.
 */
public class EditPositionScenarioImpl implements EditPositionScenario, IdleEventListener {

    private static final Logger log = LoggerFactory.getLogger(EditPositionScenarioImpl.class);

    private TechProcessInterface tpi;
    private EgaisBridge egais;
    private StartLoyalService ls;
    private VikiUserService users;
    private CheckService cs;
    private FiscalPrinter fp;
    private PaymentAgentsSettings agentSettings;
    /**
     * The entity being edited; onSave changes a copy made by cloneLight, not this object.
     */
    private PositionEntity foundPosition;
    private PurchaseEntity purchase;
    /**
     * Position-level manual actions offered by the loyalty service, filled in prepareManualActions
     * and used by updateManualActions to turn selected guids back into actions.
     */
    private List<ManualAction> manualActions;
    /**
     * Guids of the manual actions currently switched on in the dialog; toggles add and remove
     * entries here.
     */
    private Set<String> selectedActions = new HashSet<>();

    private CardDialogEntity entity;

    private CardInputBase<?, ?> quantity;
    private CardInputBase<?, ?> price;
    private CardDropdown<Tax> tax;
    private CardToggle useAgent;
    /**
     * One hidden agent dropdown per available agent type; at most the dropdown of the chosen type
     * is shown.
     */
    private Map<AgentType, CardDropdown<Agent>> agents;
    private CardDropdown<AgentType> agentType;
    private CardDropdown<GoodsAttribute> goodsAttributeSelector;

    @UI
    private DialogManager dialogManager;
    @UI
    private PurchaseManager purchaseManager;

    @Use
    private DeletePositionScenario deletePositionScenario;
    @Use
    private CalculateDiscountsScenario calculateDiscounts;

    @Override
    public void init() {
        // Services are assigned inside callbacks rather than returned, so each field is set by the
        // callback once its bean is supplied.
        getBeanWhenAvailable(TechProcessInterface.class, techProcessInterface -> tpi = techProcessInterface);
        getBeanWhenAvailable(CheckService.class, it -> cs = it);
        getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
        getBeanWhenAvailable(StartLoyalService.class, startLoyalService -> ls = startLoyalService);
        getBeanWhenAvailable(VikiUserService.class, userService -> users = userService);
        getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);

        agentSettings = getSettings(PaymentAgentsSettings.class);
    }

    @Override
    public void executeSynced(EditPositionParams editParams) {
        log.debug("Getting purchase and position {}", editParams);

        purchase = cs.getCheck();

        // With no open check there is nothing to edit, so the scenario ends without a dialog.
        if (purchase == null) {
            completeScenarioVoidResult();
            return;
        }
        // Discounts are recalculated before the position is looked up and its values are shown.
        calculateDiscounts.runWith(false);

        // Takes the first position whose id equals the requested id; if none matches, the scenario
        // ends without a dialog.
        foundPosition = purchase.getPositions().stream().filter(p -> editParams.getId().equals(p.getId())).findFirst().orElse(null);
        if (foundPosition == null) {
            completeScenarioVoidResult();
            return;
        }
        log.debug("Showing dialog");
        // The read-only flag from the parameters is carried on the item data and makes every input
        // and action of the dialog read-only.
        entity = getDialogEntity(new PurchaseItemData(foundPosition).setReadOnly(editParams.isReadOnly()));
        dialogManager.showDialog(entity);
    }

    /**
     * Tare-opening and refund-by-check purchases get no discount toggles. Otherwise there is one
     * toggle per offered position-level action, switched on when its guid is already applied to
     * the position.
     */
    private List<CardToggle> prepareManualActions(PurchaseItemData position) {
        if (purchase.isTareOpening() || purchase.isRefundByCheck()) {
            return Collections.emptyList();
        }

        log.debug("Preparing manual actions");
        List<CardToggle> toggles = new ArrayList<>();
        // A null list of applied actions is treated as empty.
        List<String> appliedGuids = ofNullable(foundPosition.getManualAdvertisingActions())
                .orElse(Collections.emptyList()).stream()
                .map(ManualAdvertisingActionEntity::getActionGuid)
                .collect(Collectors.toList());

        manualActions = ls.getManualActions().stream()
                .filter(a -> a.getAction() instanceof ManualPositionAdvertisingActionEntity)
                .collect(Collectors.toList());

        // Example: applied guids [A] and offered actions A and B give selectedActions {A};
        // switching B on makes it {A, B}, switching A off leaves {B}.
        selectedActions = new HashSet<>(appliedGuids);
        for (ManualAction action : manualActions) {
            CardToggle act = new CardToggle(action.getNameForList())
                    .init(appliedGuids.contains(action.getActionGuid()));
            act.setOnChangeValue(selected -> {
                if (selected) {
                    selectedActions.add(action.getActionGuid());
                } else {
                    selectedActions.remove(action.getActionGuid());
                }
            });
            act.setReadOnly(position.isReadOnly());

            toggles.add(act);
        }
        return toggles;
    }

    /**
     * Deletion is done by the delete scenario; this scenario then ends.
     */
    private void onDelete(PurchaseItemData position) {
        deletePositionScenario.runWith(position);
        completeScenarioVoidResult();
    }

    /**
     * Rebuilds the position's manual actions from scratch. A selected guid with no matching
     * offered action is skipped, so only offered actions end up on the position.
     */
    private void updateManualActions(PositionEntity position) {
        position.setManualAdvertisingActions(new ArrayList<>());

        selectedActions.forEach(guid ->
                manualActions.stream().filter(manualAction -> guid.equals(manualAction.getActionGuid()))
                        .findFirst().ifPresent(action -> position.getManualAdvertisingActions().add(action.convertToPositionAction()))
        );

        // Each action is bound to the position and takes its quantity; onSave calls this after
        // setting the new quantity, so actions carry the edited amount.
        position.getManualAdvertisingActions().forEach(action -> {
            action.setPosition(position);
            action.setQnty(position.getQnty());
        });
    }

    /**
     * Builds the dialog and assigns the price, tax, quantity, goods-attribute and agent input
     * fields that onSave and validateSelectedAgent read.
     */
    private CardDialogEntity getDialogEntity(PurchaseItemData position) {
        CardDialogInfo info = new CardDialogInfo()
                .setAdditionalStyle("-edit_position")
                .setHeader(position.getName());

        CardDialogEntity result = new CardDialogEntity(info).setCloseAction(
                new DialogServerAction(this::completeScenarioVoidResult));

        // A read-only dialog has only a cancel button; otherwise it has Delete and Save.
        if (position.isReadOnly()) {
            result.setRightAction(new DialogServerAction(
                    new DialogActionInfo(V.L("Common.Buttons.Cancel")).setSkin(UISkins.BUTTON_BLUE),
                    this::completeScenario));
        } else {
            // Delete is enabled for open tare positions, or when the user holds the
            // quantity-decrease right.
            result.setLeftAction(
                    new DialogServerAction(
                            new DialogActionInfo(V.L("Common.Buttons.Delete")).setSkin(UISkins.BUTTON_WHITE),
                            () -> this.onDelete(position))
                            .setEnabled(position.isTareOpen() || users.checkUserRight(QUANTITY_DECREASE)));
            result.setRightAction(
                    new DialogServerAction(
                            new DialogActionInfo(V.L("Common.Buttons.Save")).setSkin(UISkins.BUTTON_BLUE),
                            () -> this.onSave(position), false));


        }
        // Appended to the price caption: a minimum text when only the minimum retail price is set,
        // a range when both are set, a maximum text when only the maximum is set, nothing when
        // neither is.
        String mrpDescription = "";

        if ((position.getMinRetailPrice() != null && position.getMaxRetailPrice() == null)) {
            mrpDescription = " " + V.L("Purchase.EditPosition.Price.Add.Min", toCurrency(position.getMinRetailPrice()));
        } else if ((position.getMinRetailPrice() != null && position.getMaxRetailPrice() != null)) {
            mrpDescription = " " + V.L("Purchase.EditPosition.Price.Add.Diapason", toCurrency(position.getMinRetailPrice()), toCurrency(position.getMaxRetailPrice()));
        } else if ((position.getMinRetailPrice() == null && position.getMaxRetailPrice() != null)) {
            mrpDescription = " " + V.L("Purchase.EditPosition.Price.Add.Max", toCurrency(position.getMaxRetailPrice()));
        }

        // Price is held as a long with two implied decimals, so BigDecimal.valueOf(12345, 2) shows
        // 123.45; the keyboard allows two fraction digits.
        price = (CardInput) new CardInput(
                String.format(V.L("Purchase.EditPosition.Price"), position.getMeasureName()) + mrpDescription,
                KeyboardFactory.doubleKeyboard(Integer.MAX_VALUE, 2)).required(V.L("Purchase.EditPosition.Price.Required"))
                .setSuffix(" " + V.L("Currency.Sign")).setFocusNext(false)
                .init(BigDecimalConverter.toString(BigDecimal.valueOf(position.getPrice(), 2)));
        // Price is editable only in an editable dialog and for users with the price-change right.
        price.setReadOnly(position.isReadOnly() || !users.checkUserRight(PRICE_CHANGE));
        // Accepts a price within the minimum and maximum retail prices, treating a missing bound
        // as open. Example: minimum 100.00 and no maximum, so 99.99 fails and 100.00 passes.
        price.getValidator().and(c -> {
            BigDecimal value = BigDecimalConverter.fromString(c);
            return (position.getMinRetailPrice() == null || value.compareTo(position.getMinRetailPrice()) >= 0)
                    && (position.getMaxRetailPrice() == null || value.compareTo(position.getMaxRetailPrice()) <= 0);
        }, position.getMaxRetailPrice() != null
                ? V.L("Purchase.EditPosition.Price.Forbidden.Between",
                toCurrency(position.getMinRetailPrice()), toCurrency(position.getMaxRetailPrice()))
                : V.L("Purchase.EditPosition.Price.Forbidden.More", toCurrency(position.getMinRetailPrice()))
        );

        // All tax values in their natural order, preset to the position's tax.
        tax = (CardDropdown<Tax>) new CardDropdown<>(V.L("Purchase.EditPosition.Tax"), getTaxes())
                .required(V.L("Purchase.EditPosition.Tax.Required"))
                .init(position.getTax());
        result.addItems(price, getQuantityInput(position), tax);

        // The fiscal printer's license state drives the read-only state and descriptions of the
        // goods-attribute and agent inputs.
        LicenseState licenseState = fp.getLicenseState(8);
        String description = licenseState.getForbiddenText();

        // Alcohol and tobacco are detected from the entity's class, not from the item data.
        boolean isAlcohol = foundPosition instanceof PositionSpiritsEntity;
        boolean isTobacco = foundPosition instanceof PositionTobaccoEntity;

        // With an active license, alcohol and tobacco get their own explanation; otherwise the
        // license's forbidden text is shown.
        if (licenseState.isActive()) {
            if (isAlcohol) {
                description = V.L("Purchase.EditPosition.Error.Alcohol");
            } else if (isTobacco) {
                description = V.L("Purchase.EditPosition.Error.Tobacco");
            }
        }
        // A marked excise barcode is shown as a read-only field.
        if (ParsedExciseBarcode.isMarkedEanBarcode(foundPosition.getExciseBarcode())) {
            CardInput markCode = (CardInput) new CardInput(V.L("Purchase.EditPosition.MarkedCode"))
                    .init(foundPosition.getExciseBarcode()).setReadOnly(true);
            result.addItems(markCode);
        }

        // The goods-attribute selector exists only when the printer reports useFN. It is editable
        // with an active license for goods that are neither alcohol nor tobacco. For open tare
        // positions it is built but not shown, and onSave still applies its value.
        boolean useFN = fp.getInfo().useFN();
        if (useFN) {
            goodsAttributeSelector = (CardDropdown<GoodsAttribute>) new CardDropdown<>(V.L("Purchase.EditPosition.GoodsAttribute"),
                    Stream.of(GoodsAttribute.values()).map(ga -> new CardDropdownOption<>(ga.getDescription(), ga))
                            .collect(Collectors.toList()))
                    .init(foundPosition.getGoodsAttribute())
                    .setReadOnly(!licenseState.isActive() || isAlcohol || isTobacco);
            goodsAttributeSelector.setDescription(description);

            if (!position.isTareOpen()) {
                result.addItems(goodsAttributeSelector);
            }
        }


        // The position's current agent, looked up by its agent id in the payment-agent settings.
        Agent selectedAgent = agentSettings.getAgentById(foundPosition.getAgentId());

        // Agent types come from the printer's work modes; types with no valid agents are dropped.
        List<AvailableAgent> agentTypes = WorkMode.toAvailableAgents(fp.getInfo().getWorkModes())
                .map(wm -> new AvailableAgent(wm.getAgentType())).filter(agent -> !agent.getValidAgents().isEmpty())
                .collect(Collectors.toList());

        // Collectors.toMap throws IllegalStateException if two entries share an agent type. Each
        // dropdown lists the agents configured for its type and starts hidden.
        agents = agentTypes.stream().collect(Collectors.toMap(AvailableAgent::getType,
                type -> (CardDropdown<Agent>) new CardDropdown<>(V.L("Purchase.EditPosition.Agent"),
                        agentSettings.getAgentsList(type.getType()).stream()
                                .map(agent -> new CardDropdownOption<>(agent.getName(), agent))
                                .collect(Collectors.toList()))
                        .setVisible(false)));

        // The description is reset to the license text. With an active license but no agent types
        // it explains that no agents are available.
        description = licenseState.getForbiddenText();
        if (licenseState.isActive() && agentTypes.isEmpty()) {
            description = V.L("Purchase.EditPosition.Error.AgentsIsEmpty");
        }
        // Starts on when the position has an agent id. Switching it off hides every agent dropdown
        // and clears the type. Switching it on with exactly one type selects that type, and
        // agentType's change handler then shows that type's dropdown. The lambda reads agentType
        // when it runs, after agentType is assigned below.
        useAgent = new CardToggle(V.L("Purchase.EditPosition.UseAgent"))
                .init(foundPosition.getAgentId() != null)
                .setReadOnly(!licenseState.isActive() || agentTypes.isEmpty())
                .setOnChangeValue(use -> {
                    if (!use) {
                        agents.values().forEach(e -> e.setVisible(false));
                        agentType.setInputValue(null);
                    } else if (agentTypes.size() == 1) {
                        agentType.setInputValue(agentTypes.get(0).getType());
                    }
                });
        useAgent.setDescription(description);

        agentType = new CardDropdown<>(V.L("Purchase.EditPosition.AgentType"), agentTypes.stream()
                .map(agent -> new CardDropdownOption<>(agent.getType().getDescription(), agent.getType()))
                .collect(Collectors.toList()));
        // An existing agent presets its type and shows its type's dropdown with the agent
        // selected.
        if (selectedAgent != null) {
            agentType.init(selectedAgent.getType());
            agents.get(selectedAgent.getType()).init(selectedAgent).setVisible(true);
        }
        // Only the chosen type's dropdown becomes visible. It is filled automatically when it has
        // exactly one option and cleared otherwise; the other dropdowns are cleared.
        agentType.setOnChangeValue(type -> agents.forEach((key, value) -> value.setVisible(key == type)
                .setInputValue(key == type && value.getOptions().size() == 1
                        ? value.getOptions().get(0).getResult() : null)));

        // The type selector is visible exactly while the use-agent toggle is on.
        agentType.getVisibleProperty().bind(useAgent.getValueProperty());

        // Open tare positions get neither the agent group nor the discount group.
        if (!position.isTareOpen()) {
            if (useFN) {
                result.addItems(new CardGroup(V.L("Purchase.Agent.Select"))
                        .addItems(useAgent, agentType).addItems(agents.values()));
            }
            // This local list shadows the manualActions field, which prepareManualActions fills as
            // a side effect.
            List<CardToggle> manualActions = prepareManualActions(position);
            if (!manualActions.isEmpty()) {
                result.addItems(new CardGroup(V.L("Purchase.EditPosition.Discounts")).setItems(manualActions));
            }
        }
        return result;
    }

    private List<CardDropdownOption<Tax>> getTaxes() {
        return Stream.of(Tax.values()).sorted()
                .map(t -> new CardDropdownOption<>(t.getDescription(), t))
                .collect(Collectors.toList());
    }

    /**
     * An invalid card or agent selection returns with the dialog still open. Otherwise the copy is
     * built, applied and shown, and the scenario ends.
     */
    private void onSave(PurchaseItemData purchaseItem) {
        if (!CardValidator.valid(entity.getItems())) {
            return;
        }
        if (!validateSelectedAgent()) {
            return;
        }

        try {
            PositionEntity position = foundPosition.cloneLight();
            position.setTax(tax.getResult());
            // validateSelectedAgent has ensured that, when the toggle is on, a type is chosen and
            // its dropdown has an agent.
            if (useAgent.getResult()) {
                position.setAgentId(agents.get(agentType.getResult()).getResult().getId());
            } else {
                position.setAgentId(null);
            }

            // Quantity is stored in thousandths and the fraction is truncated: "1.5" becomes 1500.
            if (purchaseItem.isCanChangeQuantity()) {
                BigDecimal d = BigDecimalConverter.fromString(quantity.getResult()).multiply(BigDecimal.valueOf(1000));

                position.setQnty(d.longValue());
            }

            position.setPriceStartBigDecimal(BigDecimalConverter.fromString(price.getResult()));
            // Null when the printer does not report useFN. For positions with isSummarize set, the
            // name is replaced by the chosen attribute's goods name.
            if (goodsAttributeSelector != null) {
                GoodsAttribute goodsAttribute = goodsAttributeSelector.getResult();
                position.setGoodsAttribute(goodsAttribute);
                if (goodsAttribute != null && position.isSummarize()) {
                    position.setName(goodsAttribute.getGoodsName());
                }
            }

            // Must follow setQnty so the rebuilt manual actions take the new quantity.
            updateManualActions(position);

            // The tech process applies the change first. The screen then re-inserts the mapped
            // position, refreshes the subtotal and marks discounts as calculated only if the
            // purchase state is DISCOUNT.
            tpi.changePosition(position);
            purchaseManager.insert(mapToUIPosition(position,
                    purchase.isTareOpening(),
                    purchase.isRefundByCheck()), false);

            purchaseManager.updateSubtotal(toPurchaseSubtotal(purchase));
            purchaseManager.setDiscountsCalculated(cs.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT);

            completeScenarioVoidResult();
        } catch (Exception e) {
            log.error("Can't save position. Exception message is '{}'", e.getMessage());
            dialogManager.showDialog(DialogsPurchase.alertErrorOnChangeQuantity(e.getMessage(), this::completeScenarioVoidResult));
        }
    }

    /**
     * Passes when agents are switched off. Otherwise it marks the type selector invalid if no type
     * is chosen, or that type's dropdown invalid if no agent is chosen.
     */
    private boolean validateSelectedAgent() {
        if (!useAgent.getResult()) {
            return true;
        }
        if (agentType.getResult() == null) {
            agentType.setInvalid(true);
            return false;
        }
        CardDropdown<Agent> agentSelector = agents.get(agentType.getResult());
        Agent agent = agentSelector.getResult();
        if (agent == null) {
            agentSelector.setInvalid(true);
            return false;
        }
        return true;
    }

    /**
     * Builds the quantity input and a read-only partial-content field, and stacks the quantity
     * validators.
     */
    private CardItem<?> getQuantityInput(PurchaseItemData position) {
        String caption;
        // Weight goods with a weight measure get the weight caption, with the precision added
        // unless it is 0.001. A precision of exactly 1 gets the plain quantity caption; any other
        // precision gets the caption with precision.
        if (position.isWeight() && WeightUtils.isWeight(position.getMeasureName())) {
            caption = V.L("Purchase.EditPosition.Weight");
            if (position.getPrecision() != 0.001) {
                caption = V.L("Purchase.EditPosition.WeightWithPrecision", WeightUtils.getPrecision(position.getPrecision()));
            }
        } else if (position.getPrecision() == 1) {
            caption = V.L("Purchase.EditPosition.Quantity");
        } else {
            caption = V.L("Purchase.EditPosition.QuantityWithPrecision", WeightUtils.getPrecision(position.getPrecision()));
        }
        // Counts the precision's fraction digits without trailing zeros: 0.001 gives "001" and 3,
        // 1.0 gives "0", then "" and 0, 0.5 gives 1.
        int fractionCount = stripEnd(String.valueOf(position.getPrecision()).split("\\.")[1], "0").length();

        quantity = (CardInput) new CardInput(caption,
                doubleKeyboard(Integer.MAX_VALUE, fractionCount))
                .required(V.L("Purchase.EditPosition.Quantity.Required"))
                .setSuffix(" " + position.getMeasureName())
                .init(position.getQuantityString(fractionCount)).setFocusNext(false);
        // Quantity must be greater than zero.
        quantity.getValidator().and(s -> fromString(s).compareTo(BigDecimal.ZERO) > 0,
                V.L("Purchase.EditPosition.Quantity.NotZero"));
        // Quantity must be a whole multiple of the precision. With precision 0.5, 1.5 passes,
        // while 1.25 leaves a remainder of 0.25 and fails.
        quantity.getValidator().and(s -> {
                    BigDecimal value = fromString(s);
                    BigDecimal precision = BigDecimal.valueOf(position.getPrecision());
                    return value.divideAndRemainder(precision)[1].compareTo(BigDecimal.ZERO) == 0;
                },
                V.L("Purchase.EditPosition.Quantity.PrecisionError")
        );

        // Hidden unless the position has partial content.
        CardInput partialAmount = (CardInput) new CardInput(V.L("Purchase.EditPosition.PartialContent"))
                .setSuffix(" " + position.getMeasureName()).setReadOnly(true).setVisible(false);
        Integer partialContent = position.getPartialContent();
        if (partialContent != null) {
            // Shown as partialContent divided by 10^fractionCount and rounded half up to the
            // dividend's scale of zero: 2500 with three digits gives 2.5, shown as 3.
            partialAmount.init(String.valueOf(BigDecimal.valueOf(position.getPartialContent())
                    .divide(BigDecimal.TEN.pow(fractionCount), RoundingMode.HALF_UP).intValue()))
                    .setVisible(true);
            // The entered quantity may not exceed partialContent as stored.
            quantity.getValidator().and(s -> fromString(s).compareTo(BigDecimal.valueOf(partialContent)) <= 0,
                    V.L("Purchase.EditPosition.Quantity.LessThenPartial", partialContent));
        }
        // Without the quantity-decrease right, the converted entered quantity may not fall below
        // the position's initial quantity.
        if (!users.checkUserRight(QUANTITY_DECREASE)) {
            long initValue = position.getQuantity();
            quantity.getValidator().and(s -> {
                        long value = convertQuantity(fromString(s));

                        return initValue <= value;
                    },
                    V.L("Purchase.EditPosition.Quantity.NoDecreasingRight")
            );
        }
        // Read-only when the dialog is read-only, the quantity cannot change, or EGAIS sale
        // registration is on and the item is excise; && binds before ||.
        quantity.setFocusNext(false).setReadOnly(position.isReadOnly() || !position.isCanChangeQuantity()
                || egais.isUseSaleRegistration() && position.isExciseItem());

        return new CardGroup(CardGroup.Type.FLOW).setItems(quantity, partialAmount);
    }
}
