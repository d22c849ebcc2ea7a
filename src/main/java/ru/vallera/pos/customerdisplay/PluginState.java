package ru.vallera.pos.customerdisplay;

/**
 * State of the connection of a device plugin to its port.
 */
public enum PluginState {
	OPEN,
	CLOSED
}
