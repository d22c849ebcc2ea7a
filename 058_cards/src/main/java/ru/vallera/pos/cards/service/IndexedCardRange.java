/*
 * Precomputes a range's prefix, numeric bounds and allowed lengths, so that contains can reject
 * most numbers by length and prefix before parsing them. The bounds are held as BigInteger so long
 * card numbers cannot overflow.
 */
package ru.vallera.pos.cards.service;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import ru.vallera.cards.common.CardRange;

public class IndexedCardRange {

    private final Set<String> categories;
    private final BigInteger firstNumber;
    private final BigInteger lastNumber;
    private final String prefix;
    private final Set<Integer> lengths;

    public IndexedCardRange(CardRange source, Set<String> categories) {
        this.categories = categories;

        prefix = source.getPrefix();
        String startNumberWithoutPrefix = source.getStartNumberWithoutPrefix();
        firstNumber = new BigInteger(startNumberWithoutPrefix);
        // The bounds are inclusive: a start of 990 with count 20 gives 990 to 1009.
        lastNumber = firstNumber.add(BigInteger.valueOf(source.getCount() - 1));
        int firstNumberLength = source.getStart().length();
        // When the end is longer than the start, as with 990 to 1009, every length in between is
        // accepted ({3, 4}). Leading zeros dropped by BigInteger can make the end shorter; then
        // only the start length counts.
        int endNumberLength = prefix.length() + lastNumber.toString().length();
        if (firstNumberLength >= endNumberLength) {
            lengths = new HashSet<>();
            lengths.add(firstNumberLength);
        } else {
            lengths = IntStream.rangeClosed(source.getStart().length(), endNumberLength)
                    .boxed()
                    .collect(Collectors.toSet());
        }
    }

    public boolean contains(String cardNumber) {
        if (!lengths.contains(cardNumber.length())) {
            return false;
        }
        if (!prefix.isEmpty() && !cardNumber.startsWith(prefix)) {
            return false;
        }
        // The value compared with the bounds is group 2 of the CardRange.VALID_CARD pattern. A
        // number that does not match the pattern is outside the range.
        Matcher matcher = CardRange.VALID_CARD.matcher(cardNumber);
        if (!matcher.matches()) {
            return false;
        }
        BigInteger cardNumberWithoutPrefix = new BigInteger(matcher.group(2));
        return cardNumberWithoutPrefix.compareTo(firstNumber) >= 0 && cardNumberWithoutPrefix.compareTo(lastNumber) <= 0;
    }

    public Set<String> getCategories() {
        return categories;
    }
}
