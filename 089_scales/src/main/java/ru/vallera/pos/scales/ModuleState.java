/*
 * Lifecycle of the scales module: LOADED until a provider starts, then STARTED.
 */
package ru.vallera.pos.scales;

public enum ModuleState {
	LOADED,
	STARTED
}
