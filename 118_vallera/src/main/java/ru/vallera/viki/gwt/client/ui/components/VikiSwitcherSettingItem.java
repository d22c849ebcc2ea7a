/*
 * A boolean settings item that shows its value with a toggle switch on the right.
 */
package ru.vallera.viki.gwt.client.ui.components;

import ru.vallera.viki.gwt.client.ui.BooleanValueChanger;
import ru.vallera.viki.gwt.client.ui.VikiBooleanSettingsItem;
import ru.vallera.viki.gwt.core.client.dialogs.simple.BooleanSettingsAction;

public class VikiSwitcherSettingItem extends VikiBooleanSettingsItem {
    /**
     * Set lazily by getRegistrator. construct and stylize use it without a null check, so it must
     * exist by then.
     */
    private VikiSwitcher switcher;

    public VikiSwitcherSettingItem() {
        this(null);
    }

    public VikiSwitcherSettingItem(BooleanSettingsAction booleanSettings) {
        super(booleanSettings);
        construct();
        stylize();
    }

    @Override
    public BooleanValueChanger getRegistrator() {
        // Created on first call only, so every caller works with the same switcher instance.
        if (switcher == null) {
            switcher = new VikiSwitcher();
        }
        return switcher;
    }

    private void stylize() {
        addStyleName("viki-toggler");
        switcher.addStyleName("viki-toggler-switcher");
    }

    private void construct() {
        // Places the control on the right, where the radio item places its control on the left.
        addToRight(switcher);
    }
}
