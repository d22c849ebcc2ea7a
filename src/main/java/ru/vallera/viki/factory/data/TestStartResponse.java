package ru.vallera.viki.factory.data;

import java.util.Map;

import ru.vallera.viki.factory.data.entities.FieldID;
import ru.vallera.viki.factory.data.entities.ProducedDevice;

/**
 * The factory server's answer to a test start: the device and the parameters the test must
 * record.
 */
public class TestStartResponse {
	private ProducedDevice producedDevice;
	private Map<FieldID, String> requiredTestFields;

	public ProducedDevice getProducedDevice() {
		return producedDevice;
	}

	public Map<FieldID, String> getRequiredTestFields() {
		return requiredTestFields;
	}
}
