package ru.vallera.viki.factory.data.entities;

/**
 * Production steps the factory server records for a device.
 */
public enum StepID {
	TEST
}
