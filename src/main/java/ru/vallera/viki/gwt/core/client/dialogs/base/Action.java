package ru.vallera.viki.gwt.core.client.dialogs.base;

import java.io.Serializable;

/**
 * Something the browser shows and can send back to the server.
 */
public interface Action extends Serializable {
}
