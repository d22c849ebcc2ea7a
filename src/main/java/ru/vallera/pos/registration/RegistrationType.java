package ru.vallera.pos.registration;

/**
 * What a registration document of the fiscal drive records.
 */
public enum RegistrationType {
	REGISTRATION, CHANGE_PARAMETERS, CHANGE_PARAMETERS_AND_FN, CLOSE_FN;

	/**
	 * Reason of a re-registration for Mercury (FFD tag 1101: 1 new FN, 4 changed settings); 0 for none.
	 */
	public int getMercuryCode() {
		return this == CHANGE_PARAMETERS_AND_FN ? 1 : this == CHANGE_PARAMETERS ? 4 : 0;
	}
}
