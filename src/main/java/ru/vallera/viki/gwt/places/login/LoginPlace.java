package ru.vallera.viki.gwt.places.login;

import ru.vallera.viki.gwt.core.client.places.LoginPlaceClient;

/**
 * The login screen.
 */
public interface LoginPlace extends LoginPlaceManager, LoginPlaceClient {
}
