package ru.vallera.viki.touch.scenarios.loader.first.factory;

/**
 * The factory server has already recorded a test of this device.
 */
public class FactoryAlreadyTestedException extends RuntimeException {

	public FactoryAlreadyTestedException(String message) {
		super(message);
	}
}
