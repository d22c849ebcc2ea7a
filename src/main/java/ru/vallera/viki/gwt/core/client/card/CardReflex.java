package ru.vallera.viki.gwt.core.client.card;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Client copy of one item of a card dialog.
 */
public interface CardReflex extends IsSerializable {
}
