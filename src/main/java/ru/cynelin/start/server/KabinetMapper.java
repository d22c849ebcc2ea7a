package ru.cynelin.start.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;

/**
 * JSON mapping of the hub (kabinet) exchange: fields are read and written directly, so objects
 * without getters (task results, stored replies) keep all their values.
 */
public class KabinetMapper extends DefaultServerMapper {
	public static final KabinetMapper INSTANCE = new KabinetMapper();

	private KabinetMapper() {
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	}
}
