package ru.vallera.viki.gwt.core.client.card;

/**
 * Card text input drawn as a line of the card.
 */
public class CardInputReflex extends CardInputReflexBase {
}
