package ru.vallera.pos.registration;

/**
 * What a registration document of the fiscal drive records.
 */
public enum RegistrationType {
	REGISTRATION, CHANGE_PARAMETERS, CHANGE_PARAMETERS_AND_FN, CLOSE_FN
}
