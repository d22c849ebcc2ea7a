/*
 * A boolean switch card item labelled with its placeholder. Its value property is registered on
 * the shadow so the client can change it. The property's server listener forwards changes to
 * notifyAboutChanges. init writes the value directly to the property.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import ru.vallera.viki.gwt.core.client.card.CardToggleReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;

public class CardToggle extends CardBaseTemplate<CardToggleReflex, Boolean, CardToggle> {

    private final VikiBooleanProperty valueProperty = VikiBooleanProperty.of(false);

    public CardToggle(String placeHolder) {
        super(placeHolder);
        setDisplayString(placeHolder == null ? "" : placeHolder);
        // Change listeners receive the new boolean through the property's server listener. The
        // radio button, by contrast, notifies only on the switch to true.
        valueProperty.setServerListener(this::notifyAboutChanges);
    }

    @Override
    protected CardToggleReflex createReflex(Shadow shadow) {
        CardToggleReflex reflex = new CardToggleReflex();
        reflex.setToggle(shadow.registerClientProperty(valueProperty));
        return reflex;
    }

    @Override
    protected String getStringForValidate() {
        // This returns null because the value is a boolean and has no text to check.
        return null;
    }

    @Override
    protected CardToggle getThis() {
        return this;
    }

    @Override
    public Boolean getResult() {
        return valueProperty.get();
    }

    public VikiBooleanProperty getValueProperty() {
        return valueProperty;
    }

    public CardToggle init(boolean value) {
        valueProperty.set(value);
        return this;
    }

}
