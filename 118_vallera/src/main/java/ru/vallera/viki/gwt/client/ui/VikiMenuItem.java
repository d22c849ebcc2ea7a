/*
 * Renders one main-menu row: an optional icon, which is always kept at child index 0, followed by
 * a wrapper holding the name label and a description label. The constructor builds the widgets,
 * styles them, sets the ripple (waves) effect, and then binds the enabled state, name,
 * forbidden-text description, icon and selected style to the MenuAction's properties. The icon
 * binding swaps the widget at index 0, so the non-null state of iconSkin must always match whether
 * an icon child is present.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.event.shared.HandlerRegistration;

import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.html.Div;
import gwt.material.design.client.ui.html.ListItem;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.header.MenuInfo;
import ru.vallera.viki.gwt.core.client.menu.MenuAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;

public class VikiMenuItem extends ListItem {

    /**
     * Current icon; whenever it is non-null, its widget sits at child index 0.
     */
    private IconSkin iconSkin;

    private MaterialLabel name;
    private MaterialLabel description;

    private HandlerRegistration handler;

    public VikiMenuItem(MenuAction action) {
        final MenuInfo info = (MenuInfo) action.getInfo();
        iconSkin = info.getIconSkin();

        construct();
        stylize();
        // Waves are turned on only when the widget is enabled and the menu info has an action. The
        // enabled property is bound afterwards, in registerMenuItem, so later enabled changes are
        // handled by setEnabled.
        setWaves(isEnabled() && info.isHasAction() ? WavesType.DEFAULT : null);

        registerMenuItem(action);
    }

    private void registerMenuItem(MenuAction menuAction) {
        PropertyRegistrator.registerEnabledProperty(this, menuAction.getEnabled());
        PropertyRegistrator.registerTextProperty(name, menuAction.getName());
        PropertyRegistrator.registerProperty(menuAction.getForbiddenText(), value -> {
            final String text = (String) value;
            description.setText(text);
            // The description is shown only for a non-null, non-empty forbidden text; null or ""
            // hides it.
            description.setVisible(text != null && !text.isEmpty());
        });
        // An icon change removes the old icon at index 0 only if one existed, then inserts the new
        // one. A null value therefore leaves the row with no icon and iconSkin set to null.
        PropertyRegistrator.registerProperty(menuAction.getIconSkin(), value -> {
            if (iconSkin != null) {
                remove(0);
            }

            iconSkin = (IconSkin) value;
            addIcon();

        });
        PropertyRegistrator.registerStyleSwitchProperty(this, menuAction.getSelected(), "selected");
    }

    private void stylize() {
        setStyleName("viki-menu-item");
        name.setStyleName("name");
        description.setStyleName("description");
        // The description starts hidden until the forbidden-text property supplies a non-empty
        // value.
        description.setVisible(false);
    }

    private void construct() {
        name = new MaterialLabel();

        description = new MaterialLabel();

        // The icon is inserted before nameWrapper is added, so when present it takes index 0 and
        // the wrapper follows it.
        addIcon();

        final Div nameWrapper = new Div("name-wrapper");
        nameWrapper.add(name);
        nameWrapper.add(description);
        add(nameWrapper);
    }

    private void addIcon() {
        if (iconSkin != null) {
            insert(iconSkin.asWidget(), 0);
        }
    }

    /**
     * Once the widget is enabled, waves follow the enabled flag alone, regardless of
     * info.isHasAction.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setWaves(enabled ? WavesType.DEFAULT : null);
    }

    /**
     * Any earlier registration is removed first, so the item holds at most one handler at a time.
     */
    public void registerHandler(MenuAction menuAction, int entityId) {
        if (handler != null) {
            removeHandler(handler);
        }
        handler = PropertyRegistrator.registerHandler(this, menuAction, entityId);
    }

    public void removeHandler() {
        if (handler != null) {
            removeHandler(handler);
        }
    }
}
