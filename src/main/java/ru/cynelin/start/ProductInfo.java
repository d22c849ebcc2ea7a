package ru.cynelin.start;

import ru.cynelin.semver.Version;

/**
 * What product and version of the cash desk program is running.
 */
public interface ProductInfo {

	/**
	 * Technical product name, e.g. "start"; it also names the product's database resources.
	 */
	String getProduct();

	Version getVersion();

	/**
	 * Runs on the maker's own cash device.
	 */
	boolean isEmbedded();

	/**
	 * Installed as a program on a customer's computer.
	 */
	boolean isStandalone();

	String getShortVersionWithProductName();

	String getFullVersionWithProductName();
}
