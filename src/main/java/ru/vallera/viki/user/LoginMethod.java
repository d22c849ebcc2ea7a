package ru.vallera.viki.user;

/**
 * How a user can log in: by card, by PIN, or with neither set.
 */
public enum LoginMethod {
	CARD, PIN, NONE
}
