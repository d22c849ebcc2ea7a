package ru.vallera.viki.product;

/**
 * Kind of the veterinary accompanying document of a marked good, chosen by default in the other
 * marked goods settings.
 */
public enum VeterinaryDocumentType {
	VSD("Ветеринарный сопроводительный документ"),
	VET_CERTIFICATE("Ветеринарный сертификат");

	private final String description;

	VeterinaryDocumentType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
