package ru.vallera.viki.gwt.core.client.card;

/**
 * Card text input drawn as a bordered text box.
 */
public class CardBorderInputReflex extends CardInputReflexBase {
}
