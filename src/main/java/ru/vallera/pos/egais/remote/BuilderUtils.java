package ru.vallera.pos.egais.remote;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;

import ru.vallera.pos.egais.documents.ObjectFactory;

/**
 * What the document builders share: the document factory and random values for ids and names.
 */
public final class BuilderUtils {

	public static final ObjectFactory EGAIS_BUILDER_FACTORY = new ObjectFactory();

	private static final String LETTERS = "абвгдежзиклмнопрстуфхцчшэюя";

	private BuilderUtils() {
	}

	/** A string of the given number of random digits. */
	public static String getRandom(int length) {
		return RandomStringUtils.randomNumeric(length);
	}

	/** The prefix, a dash and random digits, e.g. FA-000123456789012. */
	public static String getRandom(String prefix, int length) {
		return prefix + '-' + getRandom(length);
	}

	/** A random INN of a legal entity (10 digits, not starting with 00). */
	public static String getRandomInn() {
		return RandomUtils.nextInt(10, 100) + getRandom(8);
	}

	/** The given number of random words, each of 3 up to maxLength letters. */
	public static String getRandomWords(int count, int maxLength) {
		return IntStream.range(0, count)
				.mapToObj(i -> RandomStringUtils.random(RandomUtils.nextInt(3, Math.max(4, maxLength + 1)), LETTERS))
				.collect(Collectors.joining(" "));
	}
}
