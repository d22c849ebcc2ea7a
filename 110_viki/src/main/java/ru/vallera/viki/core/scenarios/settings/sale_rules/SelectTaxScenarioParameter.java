/*
 * Carries the tax to add or edit, the dialog header and an optional change callback into a tax
 * scenario, all fixed at construction and only read afterwards.
 */
package ru.vallera.viki.core.scenarios.settings.sale_rules;

import java.util.Optional;
import java.util.function.Consumer;

import ru.cynelin.start.catalog.Tax;

/**
 * Класс для передачи параметров добавления/редактирования налога
 */

public class SelectTaxScenarioParameter {
    private final String dialogHeader;
    private final Tax tax;
    /**
     * Kept as an Optional so readers never get null: the two-argument constructor passes null,
     * which becomes Optional.empty().
     */
    private final Optional<Consumer<Tax>> onChangeTax;

    public SelectTaxScenarioParameter(Tax tax, String dialogHeader) {
        this(tax, dialogHeader, null);
    }

    public SelectTaxScenarioParameter(Tax tax, String dialogHeader, Consumer<Tax> onChangeTax) {
        this.tax = tax;
        this.dialogHeader = dialogHeader;
        this.onChangeTax = Optional.ofNullable(onChangeTax);
    }

    public Tax getTax() {
        return tax;
    }

    public String getDialogHeader() {
        return dialogHeader;
    }

    public Optional<Consumer<Tax>> getOnChangeTax() {
        return onChangeTax;
    }
}
