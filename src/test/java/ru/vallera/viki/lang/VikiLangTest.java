/*
 * Checks the text lookup V.L. A key with no text comes back as itself, with any arguments appended
 * in brackets. The shift-open text must be a valid date pattern that yields the Russian month
 * name.
 */
package ru.vallera.viki.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class VikiLangTest {

	@Test
	void keyWithoutTextShowsKeyAndArguments() {
		assertEquals("No.Such.Key", V.L("No.Such.Key"));
		// The arguments appear comma separated in brackets after the key.
		assertEquals("No.Such.Key [5, abc]", V.L("No.Such.Key", 5, "abc"));
	}

	@Test
	void shiftOpenPatternIsAValidDatePattern() {
		// ShiftManagementModeImpl builds its formatter from this text when the class loads.
		String text = DateTimeFormatter.ofPattern(V.L("Shifts.ShiftIsOpenedOn"), Locale.forLanguageTag("ru"))
				.format(LocalDateTime.of(2024, 3, 5, 9, 7));
		assertTrue(text.contains("марта"), text);
	}
}
