/*
 * Holds the settings a card is built from: a press action and a hide action, reactive flags for
 * read-only, visible, invalid and scroll-to, reactive texts for display, forbidden and
 * description, an extra style, and a placeholder string. Every field starts as null, so code
 * reading a card must treat an unset field as absent. The accessors store and return values as
 * given, with no checks. It implements CardReflex and is extended by CardToggleReflex, which adds
 * a toggle flag and an icon.
 */
package ru.vallera.viki.gwt.core.client.card;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

public class CardBaseTemplateReflex implements CardReflex {

    private DialogAction action;
    private DialogAction hideAction;
    private VikiClientProperty<Boolean> readOnly;
    private VikiClientProperty<Boolean> visible;
    private VikiClientProperty<Boolean> invalid;
    private VikiClientProperty<Boolean> scrollTo;
    private VikiClientProperty<String> displayString;
    private VikiClientProperty<String> forbiddenString;
    private VikiClientProperty<String> descriptionString;
    /**
     * Extra style of the card (null: none).
     */
    private VikiClientProperty<String> additionalStyle;
    /**
     * Kept as a plain String, unlike the other texts, which are VikiClientProperty holders.
     */
    private String placeHolder;

    public VikiClientProperty<String> getDisplayString() {
        return displayString;
    }

    public void setDisplayString(VikiClientProperty<String> displayString) {
        this.displayString = displayString;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public void setInvalid(VikiClientProperty<Boolean> invalid) {
        this.invalid = invalid;
    }

    public VikiClientProperty<Boolean> getInvalid() {
        return invalid;
    }

    public VikiClientProperty<Boolean> getVisible() {
        return visible;
    }

    public void setVisible(VikiClientProperty<Boolean> visible) {
        this.visible = visible;
    }

    /**
     * The parameter has a different name, but it fills the same readOnly field that getReadOnly
     * returns.
     */
    public void setReadOnly(VikiClientProperty<Boolean> readOnlyProperty) {
        this.readOnly = readOnlyProperty;
    }

    /**
     * The action is stored as given, and a null argument simply clears it.
     */
    public void setAction(DialogAction action) {
        this.action = action;
    }

    public DialogAction getAction() {
        return action;
    }

    public void setHideAction(DialogAction hideAction) {
        this.hideAction = hideAction;
    }

    public DialogAction getHideAction() {
        return hideAction;
    }

    public VikiClientProperty<Boolean> getReadOnly() {
        return readOnly;
    }

    public VikiClientProperty<String> getForbiddenString() {
        return forbiddenString;
    }

    public void setForbiddenString(VikiClientProperty<String> forbiddenString) {
        this.forbiddenString = forbiddenString;
    }

    public VikiClientProperty<String> getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(VikiClientProperty<String> descriptionString) {
        this.descriptionString = descriptionString;
    }

    public VikiClientProperty<String> getAdditionalStyle() {
        return additionalStyle;
    }

    /**
     * Returns the same holder that was passed to setScrollTo, or null if it was never set.
     */
    public VikiClientProperty<Boolean> getScrollTo() {
        return scrollTo;
    }

    public void setScrollTo(VikiClientProperty<Boolean> scrollTo) {
        this.scrollTo = scrollTo;
    }



}
