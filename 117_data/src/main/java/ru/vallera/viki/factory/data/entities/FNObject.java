/*
 * Catalog of fiscal drive (ФН) kinds, each with a 16-digit number pattern, a description and a
 * duration value. ofNumber finds the kind of a scanned number, and generateNumber builds a random
 * number that fits a kind's pattern. Both depend on every pattern being an optional literal digit
 * prefix followed by \d{n}.
 */
package ru.vallera.viki.factory.data.entities;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public enum FNObject {

	MGM("9999\\d{12}", "ФН\u00a0МГМ\u00a0(13\u00a0мес)", 15),
	CYNELIN("92514403\\d{8}", "ФН-1.1\u00a0исп.6-15-2\u00a0(15\u00a0мес) ООО\u00a0\"Дримкас\"", 15),
	RIK_15("87100001\\d{8}", "ФН-1\u00a0(13\u00a0мес) ООО\u00a0\"РИК\"", 15),
	RIK_36("87110001\\d{8}", "ФН-1\u00a0(36\u00a0мес) ООО\u00a0\"РИК\"", 36),
	PRAGMATIC_1_15("8712000100\\d{6}", "ФН-1\u00a0исп.3 верс.2\u00a0(13\u00a0мес) ООО\u00a0\"Прагматик\"", 15),
	PRAGMATIC_2_15("87150001\\d{8}", "ФН-1\u00a0исп.Пр13-2\u00a0(13\u00a0мес) ООО\u00a0\"Прагматик\"", 15),
	PRAGMATIC_15("92890001\\d{8}", "ФН-1.1\u00a0исп.Пр15-2\u00a0(15\u00a0мес) ООО\u00a0\"Прагматик\"", 15),
	METER_1_15("8712000101\\d{6}", "ФН-1\u00a0исп.3 верс.1\u00a0(13\u00a0мес) ООО\u00a0\"НТЦ\u00a0\"Измеритель\"", 15),
	METER_2_15("87160001\\d{8}", "ФН-1\u00a0исп.Из13-2\u00a0(13\u00a0мес) ООО\u00a0\"НТЦ\u00a0\"Измеритель\"", 15),
	METER_15("92850001\\d{8}", "ФН-1.1\u00a0исп.Из15-2\u00a0(15\u00a0мес) ООО\u00a0\"НТЦ\u00a0\"Измеритель\"", 15),
	IVENTA_2_15("92820001\\d{8}", "ФН-1.1\u00a0исп.5-15-2\u00a0(15\u00a0мес) ООО\u00a0\"Инвента\"", 15),
	IVENTA_1_15("92880001\\d{8}", "ФН-1.1\u00a0исп.5-15-1\u00a0(15\u00a0мес) ООО\u00a0\"Инвента\"", 15),
	IVENTA_1_36("92810001\\d{8}", "ФН-1.1\u00a0исп.4\u00a0(36\u00a0мес) ООО\u00a0\"Инвента\"", 36),
	IVENTA_2_36("92874403\\d{8}", "ФН-1.1\u00a0исп.2\u00a0(36\u00a0мес) ООО\u00a0\"Инвента\"", 36),
	EVOTOR_15("92840001\\d{8}", "ФН-1.1\u00a0исп.ЭВ15-2\u00a0(15\u00a0мес) ООО\u00a0\"Эвотор\"", 15),
	EVOTOR_36("92834403\\d{8}", "ФН-1.1\u00a0исп.ЭВ36-2\u00a0(36\u00a0мес) ООО\u00a0\"Эвотор\"", 36),
	AUTOMATICA_1_15("92860001\\d{8}", "ФН-1.1\u00a0исп.3\u00a0(15\u00a0мес) АО\u00a0\"Концерн\u00a0\"Автоматика\"", 15),
	AUTOMATICA_2_15("\\d{16}", "ФН-1.1\u00a0исп.Ав15-2\u00a0(15\u00a0мес) АО\u00a0\"Концерн\u00a0\"Автоматика\"", 15),
	AUTOMATICA_36("92524403\\d{8}", "ФН-1.1\u00a0исп.Ав36-2\u00a0(36\u00a0мес) АО\u00a0\"Концерн\u00a0\"Автоматика\"", 36);

	/**
	 * Compiled once per constant in the constructor and reused by every ofNumber call.
	 */
	private final Pattern pattern;
	private final String description;
	private final int duration;

	FNObject(String regexp, String description, int duration) {
		this.pattern = Pattern.compile(regexp);
		this.description = description;
		this.duration = duration;
	}

	/**
	 * AUTOMATICA_2_15 matches any 16 digits, so it is left out of the first pass and chosen only
	 * when no prefixed pattern matches. For example, 9999 followed by 12 digits resolves to MGM,
	 * while a 16-digit number with an unlisted prefix resolves to AUTOMATICA_2_15; null or a
	 * non-matching string returns null.
	 */
	public static FNObject ofNumber(String number){
		if (number == null){
			return null;
		}
		return Arrays.stream(FNObject.values())
				.filter(p -> p != AUTOMATICA_2_15 && p.pattern.matcher(number).matches())
				.findAny()
				.orElse((AUTOMATICA_2_15.pattern.matcher(number).matches()) ? AUTOMATICA_2_15 : null);
	}

	public String generateNumber() {
		// The digit count is read from the braces of the regex and the prefix is the text before
		// the first backslash. For RIK_36, "87110001\\d{8}" gives the prefix 87110001 followed by
		// 8 random digits; for AUTOMATICA_2_15 the prefix is empty and all 16 digits are random.
		int count = Integer.parseInt(StringUtils.substringBetween(this.pattern.pattern(), "{", "}"));
		return StringUtils.substringBefore(this.pattern.pattern(), "\\") + RandomStringUtils.randomNumeric(count);
	}

	public String getDescription() {
		return description;
	}

	public int getDuration() {
		return duration;
	}
}
