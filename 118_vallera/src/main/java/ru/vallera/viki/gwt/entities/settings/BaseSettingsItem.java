/*
 * Holds one settings-menu row as observable properties (title, description, suffix, visibility,
 * enabled flag, extra style and icon skin) and turns them into a client action by registering each
 * with a Shadow. Subclasses build their own action type and call fillBaseClientAction before
 * adding their own fields. Registering also records the description's current value. isChanged
 * later compares against that snapshot, so it reports edits made since the last client action was
 * built.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.entities.ServerAction;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

/**
 * Пункт списка настроечного меню
 */
public class BaseSettingsItem<A extends BaseSettingsAction> implements ServerAction<A> {

    private final VikiStringProperty title;
    private final VikiStringProperty description;
    private final VikiStringProperty suffix = VikiStringProperty.of("");
    private final VikiBooleanProperty visible = VikiBooleanProperty.of(true);
    private final VikiBooleanProperty enabled = VikiBooleanProperty.of(true);
    private final VikiStringProperty additionalStyle = VikiStringProperty.empty();
    private final VikiProperty<IconSkin> skin = new VikiProperty<>();

    /**
     * Description is trimmed here, with null becoming an empty string; the one-argument
     * constructor leaves it empty, and setDescription stores values untrimmed.
     */
    public BaseSettingsItem(String title, String description) {
        this.title = VikiStringProperty.of("");
        this.description = VikiStringProperty.of("");
        this.title.set(title);
        this.description.set(StringUtils.trimToEmpty(description));
    }

    public BaseSettingsItem() {
        // Chains to the one-argument constructor with a null title, leaving the description as an
        // empty string.
        this(null);
    }

    public BaseSettingsItem(String title) {
        this.title = VikiStringProperty.of("");
        this.description = VikiStringProperty.of("");
        this.title.set(title);
    }

    @Override
    public A createClientAction(Shadow shadow) {
        BaseSettingsAction action = new BaseSettingsAction();
        fillBaseClientAction(action, shadow);
        return (A)action;
    }

    /**
     * Every property is registered before saveInitValue runs, so the snapshot used by isChanged is
     * the description the client is shown at this point.
     */
    protected <A extends BaseSettingsAction> void fillBaseClientAction(A action, Shadow shadow) {
        action.setTitle(shadow.registerClientProperty(title));
        action.setDescription(shadow.registerClientProperty(description));
        action.setSuffix(shadow.registerClientProperty(suffix));
        action.setVisible(shadow.registerClientProperty(visible));
        action.setEnabled(shadow.registerClientProperty(enabled));
        action.setAdditionalStyle(shadow.registerClientProperty(additionalStyle));
        action.setIconSkin(shadow.registerClientProperty(skin));
        description.saveInitValue();
    }

    public boolean isChanged() {
        return description.isChanged();
    }

    public BaseSettingsItem setTitle(String title) {
        this.title.set(title);
        return this;
    }

    public BaseSettingsItem setDescription(String description) {
        this.description.set(description);
        return this;
    }

    public BaseSettingsItem setSuffix(String suffix) {
        this.suffix.set(suffix);
        return this;
    }

    public String getSuffix() {
        return suffix.get();
    }

    public String getTitleText() {
        return title.get();
    }

    public VikiStringProperty getTitle() {
        return title;
    }

    public VikiStringProperty getDescription() {
        return description;
    }

    /**
     * Trims on read as well, so text stored untrimmed by setDescription comes back without
     * surrounding whitespace, and null comes back as an empty string.
     */
    public String getDescriptionText() {
        return StringUtils.trimToEmpty(description.get());
    }

    public VikiBooleanProperty visibleProperty() {
        return visible;
    }
    public VikiBooleanProperty getEnabled() {
        return enabled;
    }

    public BaseSettingsItem<A> setEnabled(boolean enabled) {
        getEnabled().set(enabled);
        return this;
    }

    public BaseSettingsItem setSkin(IconSkin skin) {
        this.skin.set(skin);
        return this;
    }

    public BaseSettingsItem setAdditionalStyle(String additionalStyle) {
        this.additionalStyle.set(additionalStyle);
        return this;
    }

    /**
     * Drops one style from the space-separated additional styles.
     */
    public BaseSettingsItem removeAdditionalStyle(String style) {
        // A null style string is treated as empty so split never sees null.
        String styles = StringUtils.defaultString(additionalStyle.get());
        // Splits on single spaces and drops empty tokens, so runs of spaces collapse. For example,
        // 'a  b c' with style 'b' becomes 'a c', and removing from an empty value leaves it empty.
        // Every copy of the style is removed.
        additionalStyle.set(Arrays.stream(styles.split(" ")).filter(s -> !s.isEmpty() && !s.equals(style))
                .collect(Collectors.joining(" ")));
        return this;
    }

    public VikiStringProperty titleProperty() {
        return title;
    }

    public BaseSettingsItem setVisible(boolean success) {
        visibleProperty().set(success);
        return this;
    }

    @Override
    public String toString() {
        // Suffix, additional style and skin are left out of the text.
        return "BaseSettingsItem{" +
                "title=" + title +
                ", description=" + description +
                ", visible=" + visible +
                ", enabled=" + enabled +
                '}';
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public boolean isVisible() {
        return visible.get();
    }

    /**
     * Максимальное кол-во символов
     * @param maxLength - длина
     * @return BaseSettingsItem
     */
    public BaseSettingsItem<A> setMaxLength(int maxLength) {
        return this;
    }
}
