package ru.vallera.viki.user;

/**
 * The outcome of a login attempt.
 */
public enum UserLoginResult {
	LOGGED, RELOGGED, LOGOUT, DENIED
}
