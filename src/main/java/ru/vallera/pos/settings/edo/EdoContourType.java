package ru.vallera.pos.settings.edo;

/**
 * Which environment of the EDO operator is used: the production one or the test one.
 */
public enum EdoContourType {
	PRODUCTION,
	TEST;

	public boolean isProduction() {
		return this == PRODUCTION;
	}
}
