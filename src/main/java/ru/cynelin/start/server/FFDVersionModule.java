/*
 * Builds a Jackson module that writes an FFDVersion as its version text and reads that text back
 * into a constant.
 */
package ru.cynelin.start.server;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Arrays;

import ru.vallera.pos.fiscalprinter.FFDVersion;

/**
 * Jackson module writing an {@link FFDVersion} as its version text ("1.05"); reading accepts that
 * text, and an unknown one gives NON_FFD.
 */
public final class FFDVersionModule {
	/**
	 * Only the static factory is meant to be used.
	 */
	private FFDVersionModule() {
	}

	public static SimpleModule simpleModule() {
		return new SimpleModule("ffd")
			.addSerializer(FFDVersion.class, new StdSerializer<FFDVersion>(FFDVersion.class) {
				@Override
				public void serialize(FFDVersion value, JsonGenerator gen, SerializerProvider provider) throws IOException {
					// Writes getVersion, for example "1.05", rather than the constant name.
					gen.writeString(value.getVersion());
				}
			})
			.addDeserializer(FFDVersion.class, new FromStringDeserializer<FFDVersion>(FFDVersion.class) {
				@Override
				protected FFDVersion _deserialize(String value, DeserializationContext ctxt) {
					// Scans the constants in declaration order and takes the first whose version
					// text equals the input, so "9.9" or any other unknown text yields NON_FFD
					// instead of an error.
					return Arrays.stream(FFDVersion.values()).filter(v -> v.getVersion().equals(value)).findFirst().orElse(FFDVersion.NON_FFD);
				}
			});
	}
}
