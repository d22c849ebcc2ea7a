/*
 * Holds the display state of one entry in a settings dialog as client properties: title,
 * description, suffix, visibility, enabled flag, extra style and icon skin. Each setter stores the
 * given property object itself, so it wires a property rather than copying a value. Each field
 * stays null until its setter is called. As an Action, an instance can be passed wherever the
 * dialog code accepts an Action.
 */
package ru.vallera.viki.gwt.core.client.settings;

import ru.vallera.viki.gwt.core.client.dialogs.base.Action;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Действие в диалоге настроек
 */
public class BaseSettingsAction implements Action {

    private VikiClientProperty<String> title;
    private VikiClientProperty<String> description;
    private VikiClientProperty<Boolean> visible;
    private VikiClientProperty<Boolean> enabled;
    private VikiClientProperty<String> additionalStyle;
    private VikiClientProperty<IconSkin> iconSkin;
    private VikiClientProperty<String> suffix;

    public void setTitle(VikiClientProperty<String> title) {
        this.title = title;
    }

    public VikiClientProperty<String> getTitle() {
        return title;
    }

    public void setDescription(VikiClientProperty<String> description) {
        this.description = description;
    }

    public VikiClientProperty<String> getDescription() {
        return description;
    }


    public void setSuffix(VikiClientProperty<String> suffix) {
        this.suffix = suffix;
    }

    public VikiClientProperty<String> getSuffix() {
        return suffix;
    }

    public void setVisible(VikiClientProperty<Boolean> visible) {
        this.visible = visible;
    }

    public VikiClientProperty<Boolean> getVisible() {
        return visible;
    }

    public void setEnabled(VikiClientProperty<Boolean> enabled) {
        this.enabled = enabled;
    }

    public VikiClientProperty<Boolean> getEnabled() {
        return enabled;
    }

    public VikiClientProperty<String> getAdditionalStyle() {
        return additionalStyle;
    }

    public void setAdditionalStyle(VikiClientProperty<String> additionalStyle) {
        this.additionalStyle = additionalStyle;
    }

    public VikiClientProperty<IconSkin> getIconSkin(){
        return iconSkin;
    }

    public void setIconSkin(VikiClientProperty<IconSkin> iconSkin) {
        this.iconSkin = iconSkin;
    }

    /**
     * Prints only title and description, each through its property's own toString, so the other
     * five properties never appear and a property that was never set prints as null.
     */
    @Override
    public String toString() {
        return "BaseSettingsAction{" +
                "title=" + title +
                ", description=" + description +
                '}';
    }
}
