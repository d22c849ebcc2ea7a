/*
 * Contract for card items with an input validator that can be marked required, validated and
 * scrolled to; setters return T for chaining.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import ru.vallera.viki.gwt.entities.dialog.InputValidator;

public interface ValidationItem<T extends CardItem> {

    InputValidator getValidator();

    boolean validate();

    boolean isForceValidation();

    T required();

    T setForceValidation(boolean forceValidation);

    T required(String message);

    void scrollTo();

}
