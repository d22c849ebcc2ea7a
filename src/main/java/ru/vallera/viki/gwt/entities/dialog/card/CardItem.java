package ru.vallera.viki.gwt.entities.dialog.card;

import ru.vallera.viki.gwt.core.client.card.CardReflex;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiProperty;

/**
 * One item of a card dialog.
 *
 * @param <T> its client copy
 */
public interface CardItem<T extends CardReflex> {

	T createClientInstance(Shadow shadow);

	CardItem<T> setVisible(boolean visible);

	boolean isVisible();

	VikiProperty<Boolean> getVisibleProperty();
}
