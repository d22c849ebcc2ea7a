/*
 * Shows a single-choice dialog of goods attributes with the current default preselected. On
 * confirm it stores the chosen attribute as the new default and ends the scenario. Cancel ends the
 * scenario with no result and leaves the setting unchanged.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectGoodsAttributeScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.catalog.GoodsAttribute;

public class SelectGoodsAttributeScenarioImpl implements SelectGoodsAttributeScenario {

    private CashSettings cashSettings;

    @UI
    private DialogManager dialogManager;

    @Override
    public void init() {
        cashSettings = SettingsManager.getSettings(CashSettings.class);
    }

    @Override
    public void executeSynced() {
        SelectBoxEntity<RadioSettingsItem<GoodsAttribute>> entity = new SelectBoxEntity<>(
                getGoodsAttributes(),
                new SelectBoxInfo(V.L("Settings.SaleRules.GoodsAttribute")),
                V.L("Common.Buttons.Save")
        )
        .setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), this::completeScenarioVoidResult))
        .setConfirmConsumer((item) -> {
            // The id is the GoodsAttribute that getGoodsAttributes placed in the radio item, so
            // the cast matches. The setting is written before the scenario is completed.
            cashSettings.setDefaultGoodsAttribute((GoodsAttribute) item.getId());
            completeScenario();
        });

        dialogManager.showSelectBox(entity);
    }

    private List<RadioSettingsItem<GoodsAttribute>> getGoodsAttributes() {
        GoodsAttribute current = cashSettings.getDefaultGoodsAttribute();
        // sorted() orders enum constants by declaration order. An item is marked selected only
        // when it is identical to the stored default, so a null default leaves none checked.
        return Stream.of(GoodsAttribute.values())
                .sorted()
                .map(g -> new RadioSettingsItem<>(g.getDescription(), g, current == g))
                .collect(Collectors.toList());
    }

}
