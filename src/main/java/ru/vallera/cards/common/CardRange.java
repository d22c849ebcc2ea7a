package ru.vallera.cards.common;

import java.math.BigInteger;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A range of discount card numbers: the first card number and the count of cards. A card number is
 * an optional non-digit prefix followed by digits; the range runs over the digits.
 */
public class CardRange {

	/**
	 * Group 1 is the prefix, group 2 the number after it.
	 */
	public static final Pattern VALID_CARD = Pattern.compile("(\\D*)(\\d+)");

	private final String start;
	private final long count;
	private final String prefix;
	private final String startNumberWithoutPrefix;

	private CardRange(String start, long count) {
		Matcher matcher = VALID_CARD.matcher(start == null ? "" : start);
		if (!matcher.matches() || count < 1) {
			throw new IllegalArgumentException("Invalid card range: " + start + " (" + count + " cards)");
		}
		this.start = start;
		this.count = count;
		this.prefix = matcher.group(1);
		this.startNumberWithoutPrefix = matcher.group(2);
	}

	public static CardRange from(String start, long count) {
		return new CardRange(start, count);
	}

	/**
	 * The range from the first to the last card, both included; both must have the same prefix.
	 */
	public static CardRange from(String first, String last) {
		CardRange firstCard = new CardRange(first, 1);
		CardRange lastCard = new CardRange(last, 1);
		if (!firstCard.prefix.equals(lastCard.prefix)) {
			throw new IllegalArgumentException("Card range ends differ in prefix: " + first + " - " + last);
		}
		BigInteger count = new BigInteger(lastCard.startNumberWithoutPrefix)
				.subtract(new BigInteger(firstCard.startNumberWithoutPrefix)).add(BigInteger.ONE);
		return new CardRange(first, count.longValueExact());
	}

	/**
	 * The cards of the given length whose number starts with a prefix from prefixBegin to
	 * prefixEnd: "2780", "2781", 6 gives 278000 to 278199.
	 */
	public static CardRange from(String prefixBegin, String prefixEnd, Integer length) {
		return from(StringUtils.rightPad(prefixBegin, length, '0'), StringUtils.rightPad(prefixEnd, length, '9'));
	}

	public String getStart() {
		return start;
	}

	public long getCount() {
		return count;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getStartNumberWithoutPrefix() {
		return startNumberWithoutPrefix;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CardRange && count == ((CardRange) o).count && start.equals(((CardRange) o).start);
	}

	@Override
	public int hashCode() {
		return Objects.hash(start, count);
	}
}
