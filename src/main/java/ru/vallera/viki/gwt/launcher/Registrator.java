package ru.vallera.viki.gwt.launcher;

/**
 * Where the UI is registered and found.
 */
public interface Registrator extends RegistratorManager, RegistratorClient {
}
