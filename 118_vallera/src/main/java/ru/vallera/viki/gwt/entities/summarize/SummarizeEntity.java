/*
 * Backs the summarize-mode price entry screen. It owns a SummarizeAccumulator, amount, caption and
 * tax-mode properties, and two dialog actions. generateShadow wraps the accumulator in a
 * ShadowWithAccumulator. generateTask registers the actions and properties on that shadow into a
 * SummarizeTask and makes toCheckAction the default action. It reads the action fields as they
 * stand, so the setters count only if called before it. Raw keys, copy and paste go to the base
 * Entity first and reach the shadow only when it declines them.
 */
package ru.vallera.viki.gwt.entities.summarize;

import java.util.Optional;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.TaxModeSelectType;
import ru.vallera.pos.key.Key;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.SummarizeTask;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.ShadowWithAccumulator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.lang.VikiLang;

public class SummarizeEntity extends Entity<SummarizeTask, ShadowWithAccumulator, Info> {

    private static final String INIT_AMOUNT = "0";
    private static final String INIT_CAPTION = VikiLang.getString("Purchase.SummarizeMode.ProductPrice");

    private final SummarizeAccumulator accumulator;
    private final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
    private final Optional<FiscalPrinter> fiscalPrinter;

    private DialogServerAction toCheckAction;
    private DialogServerAction multiplyAction;
    private VikiStringProperty amount = VikiStringProperty.of(INIT_AMOUNT);
    private VikiStringProperty caption = VikiStringProperty.of(INIT_CAPTION);
    /**
     * The default tax-mode label is read from CashSettings at construction; initSelectedTaxMode
     * reads it again later.
     */
    private VikiStringProperty selectedTaxModeCaption = VikiStringProperty.of(cashSettings.getDefaultTaxMode().getShortLabel());
    private VikiBooleanProperty selectedTaxModeVisible = VikiBooleanProperty.of(false);

    public SummarizeEntity(SummarizeAccumulator accumulator) {
        super(null);
        this.accumulator = accumulator;
        // With no FiscalPrinter bean the Optional is empty, and the tax-mode selector stays
        // hidden.
        fiscalPrinter = Optional.ofNullable(VikiBundleManager.getBean(FiscalPrinter.class));
    }

    @Override
    protected SummarizeTask generateTask(ShadowWithAccumulator shadow) {
        SummarizeTask task = new SummarizeTask();
        task.setToCheckAction(shadow.registerAction(toCheckAction));
        task.setMultiplyAction(shadow.registerAction(multiplyAction));
        task.setAmount(shadow.registerClientProperty(amount));
        task.setCaption(shadow.registerClientProperty(caption));
        task.setSelectedTaxModeCaption(shadow.registerClientProperty(selectedTaxModeCaption));
        task.setSelectedTaxModeVisible(shadow.registerClientProperty(selectedTaxModeVisible));
        registerDefaultAction(toCheckAction);
        return task;
    }

    @Override
    protected ShadowWithAccumulator generateShadow(int version) {
        return new ShadowWithAccumulator(accumulator, version);
    }

    public VikiStringProperty getAmount() {
        return amount;
    }

    public VikiStringProperty getCaption() {
        return caption;
    }

    public void setToCheckAction(DialogServerAction toCheckAction) {
        this.toCheckAction = toCheckAction;
    }

    public void setMultiplyAction(DialogServerAction multiplyAction) {
        this.multiplyAction = multiplyAction;
    }

    public DialogServerAction getMultiplyAction() {
        return multiplyAction;
    }

    public void init() {
        // init resets the tax-mode display and caption and disables both actions if set. It resets
        // the accumulator last, which seeds the amount with "0".
        initSelectedTaxMode();
        caption.set(INIT_CAPTION);
        if (toCheckAction != null) {
            toCheckAction.enabledProperty().set(false);
        }
        if (multiplyAction != null) {
            multiplyAction.enabledProperty().set(false);
        }
        if (accumulator != null) {
            accumulator.init();
        }
    }

    public void initSelectedTaxMode() {
        selectedTaxModeCaption.set(cashSettings.getDefaultTaxMode().getShortLabel());
        // 8 - license state code checked on the fiscal printer before offering tax mode selection
        selectedTaxModeVisible.set(fiscalPrinter.map(i -> i.getLicenseState(8).isActive() && i.getInfo().getTaxModes().size() > 1).orElse(false)
                && (cashSettings.getTaxModeSelectType() == TaxModeSelectType.BEFORE_SUBTOTAL));
    }

    public void setSelectedTaxModeCaption(String selectedTaxModeCaption) {
        this.selectedTaxModeCaption.set(selectedTaxModeCaption);
    }

    public DialogServerAction getToCheckAction() {
        return toCheckAction;
    }

    @Override
    public boolean applyRawKey(Key key) {
        // The result is the opposite of super's: false when the base Entity consumed the key, true
        // when this entity handled it.
        if (super.applyRawKey(key)) {
            return false;
        }
        // Escape clears the whole entry directly on the accumulator; every other key goes to the
        // shadow.
        if (key.isEscape()) {
            accumulator.applyClear();
        } else {
            getShadow().applyRawKey(key);
        }
        return true;
    }

    @Override
    public boolean copy() {
        // Same inverted pattern as applyRawKey: false if the base copied, otherwise the shadow
        // copies and true is returned.
        if (super.copy()) {
            return false;
        }
        getShadow().copy();
        return true;
    }

    @Override
    public boolean paste() {
        if (super.paste()) {
            return false;
        }
        // The shadow pastes only after the base declined, and true tells the caller this entity
        // handled it.
        getShadow().paste();
        return true;
    }
}
