package ru.vallera.viki.core.events;

import java.util.UUID;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface UUIDBarcodeEventListener {
	void onUUIDBarcode(UUID uuid);
}
