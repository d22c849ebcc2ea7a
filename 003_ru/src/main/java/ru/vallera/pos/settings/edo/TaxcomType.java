/*
 * Lists the two EDO contours, each with an API host, integrator id and display description.
 * EdoSettings stores the constant name, and EdoContourType is mapped to it by name, so constant
 * names must match.
 */
package ru.vallera.pos.settings.edo;

public enum TaxcomType {
	TEST(
		"https://api-invoice.taxcom.ru/v1.3/API/",
		"YOUR_INTEGRATOR_ID",
		"Тестовый контур"
	),
	PRODUCTION(
		"https://api.taxcom.ru/v1.3/API/",
		"YOUR_INTEGRATOR_ID",
		"Продуктивный контур"
	);

	private final String host;
	private final String integratorId;
	private final String description;

	TaxcomType(String host, String integratorId, String description) {

		this.host = host;
		this.integratorId = integratorId;
		this.description = description;
	}

	public String getHost() {
		return host;
	}

	/**
	 * EdoSettings.getIntegratorId returns this value for the stored contour.
	 */
	public String getIntegratorId() {
		return integratorId;
	}

	public String getDescription() {
		return description;
	}
 
}
