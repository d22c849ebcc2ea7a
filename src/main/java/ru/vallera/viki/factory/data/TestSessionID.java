package ru.vallera.viki.factory.data;

/**
 * Identifies a test session on the factory server: the product article and the factory number.
 */
public class TestSessionID {
	private final String article;
	private final String factoryNumber;

	public TestSessionID(String article, String factoryNumber) {
		this.article = article;
		this.factoryNumber = factoryNumber;
	}
}
