package ru.vallera.pos.cards;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import ru.vallera.cards.common.CardRange;

/**
 * Discount cards: card categories (of the discount actions) with their number ranges.
 */
public interface CardsService {

	/**
	 * The card number found in a read track (the whole track or its part before '='), or null when
	 * it is in no range.
	 */
	String findCardByNumber(@NotNull String track2);

	void saveCardCategoryWithRanges(String categoryGuid, Set<CardRange> cardRanges);

	Set<String> getApplicableCategories(@NotNull String number);

	void refreshCardRanges();
}
