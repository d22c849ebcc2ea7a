/*
 * A boolean card item shown as a radio button labelled with its placeholder. Its value property is
 * shared with the client through the shadow. An action from the client on that property goes to
 * conditionInvert, which can only set the value to true and then notifies listeners. init sets the
 * value directly and does not notify.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import ru.vallera.viki.gwt.core.client.card.CardRadioButtonReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;

public class CardRadioButton extends CardBaseTemplate<CardRadioButtonReflex, Boolean, CardRadioButton> {

    private VikiBooleanProperty valueProperty = VikiBooleanProperty.of(false);

    public CardRadioButton(String placeHolder) {
        super(placeHolder);
        setDisplayString(placeHolder == null ? "" : placeHolder);
        valueProperty.setOnAction(this::conditionInvert);
    }

    // A click can only switch the radio button on, never off
    private void conditionInvert() {
        if(!valueProperty.get()) {
            valueProperty.set(true);
            // Listeners hear only about the switch to true. Setting the value back to false
            // through init(false) or through getValueProperty does not notify them from this
            // class.
            notifyAboutChanges(valueProperty.get());
        }
    }

    @Override
    protected CardRadioButtonReflex createReflex(Shadow shadow) {
        CardRadioButtonReflex reflex = new CardRadioButtonReflex();
        reflex.setRadioBtton(shadow.registerClientProperty(valueProperty));
        return reflex;
    }

    @Override
    protected String getStringForValidate() {
        // This returns null because the value is a boolean and has no text form.
        return null;
    }

    @Override
    protected CardRadioButton getThis() {
        return this;
    }

    @Override
    public Boolean getResult() {
        return valueProperty.get();
    }

    public VikiBooleanProperty getValueProperty() {
        return valueProperty;
    }

    public CardRadioButton init(boolean value) {
        valueProperty.set(value);
        return this;
    }

}
