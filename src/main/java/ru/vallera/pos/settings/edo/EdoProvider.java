package ru.vallera.pos.settings.edo;

/**
 * EDO operators. The hosts and the integrator id of Taxcom are those of {@link TaxcomType}, one per
 * contour.
 */
public enum EdoProvider {
	TAXCOM("Такском");

	private final String readableName;

	EdoProvider(String readableName) {
		this.readableName = readableName;
	}

	public String getReadableName() {
		return readableName;
	}

	public String getHostByContour(EdoContourType contour) {
		return TaxcomType.valueOf(contour.name()).getHost();
	}

	public String getIntegratorId() {
		return TaxcomType.PRODUCTION.getIntegratorId();
	}
}
