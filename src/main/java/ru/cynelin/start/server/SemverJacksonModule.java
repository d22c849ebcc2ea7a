package ru.cynelin.start.server;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;

import ru.cynelin.semver.Version;

/**
 * Jackson module writing a {@link Version} as its text and reading it back with {@link Version#of(String)}.
 */
public final class SemverJacksonModule {
	private SemverJacksonModule() {
	}

	public static SimpleModule simpleModule() {
		return new SimpleModule("semver")
			.addSerializer(Version.class, ToStringSerializer.instance)
			.addDeserializer(Version.class, new FromStringDeserializer<Version>(Version.class) {
				@Override
				protected Version _deserialize(String value, com.fasterxml.jackson.databind.DeserializationContext ctxt) {
					return Version.of(value);
				}
			});
	}
}
