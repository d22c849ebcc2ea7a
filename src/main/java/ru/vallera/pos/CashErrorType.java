package ru.vallera.pos;

/**
 * How serious a device error is, and so what the cash desk does after it.
 */
public enum CashErrorType {
	NOT_CRITICAL_ERROR,
	NOT_CRITICAL_ERROR_WITHOUT_REPEAT,
	NOT_CRITICAL_WARN_WITHOUT_REPEAT,
	FISCAL_ERROR,
	NEED_RESTART,
	FATAL_ERROR
}
