package ru.vallera.pos.scales;

/**
 * Модуль весов может находиться в том или ином состоянии
 *
 *
 */
public enum ModuleState {

	/**
	 * Модуль загружен
	 */
	LOADED,

	/**
	 * Модуль запущен
	 */
	STARTED
}
