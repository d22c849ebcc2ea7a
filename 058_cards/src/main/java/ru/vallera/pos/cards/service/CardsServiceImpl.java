/*
 * Implements the card service over the DAO and a range cache that the constructor builds and
 * fills, so lookups work at once. Saving goes straight to the DAO and leaves the cache untouched,
 * so saved ranges reach lookups only after refreshCardRanges. Track 2 data is resolved to a card
 * number by matching candidate prefixes against the cached ranges.
 */
package ru.vallera.pos.cards.service;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import ru.vallera.cards.common.CardRange;
import ru.vallera.pos.cards.CardsDAO;
import ru.vallera.pos.cards.CardsService;

public class CardsServiceImpl implements CardsService {

    private final CardsDAO cardsDAO;
    private final CardRangeCache cardRangeCache;

    public CardsServiceImpl(CardsDAO cardsDAO) {
        this.cardsDAO = cardsDAO;
        this.cardRangeCache = new CardRangeCache(cardsDAO);
        refreshCardRanges();
    }

    /**
     * Tries the whole track first. With one '=', it tries the part before it. With more, it tries
     * joins of the leading parts, longest first; for example, "12=34=56" gives the candidates
     * "12=34" and then "12". It returns null when nothing matches.
     */
    @Override
    public String findCardByNumber(@NotNull String track2) {
        if (isDiscountCardInner(track2)) {
            return track2;
        }
        if (track2.contains("=")) {
            String[] numbers = track2.split("=");
            if (numbers.length == 2) {
                if (isDiscountCardInner(numbers[0])) {
                    return numbers[0];
                }
            } else {
                // Starting at length minus two keeps the last part out, since the full string was
                // already checked.
                for (int maxItem = numbers.length - 2; maxItem >= 0; maxItem--) {
                    String number = getNumber(numbers, maxItem);
                    if (isDiscountCardInner(number)) {
                        return number;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rejoins parts 0 to maxItem with the '=' signs that split removed.
     */
    private String getNumber(String[] numbers, int maxItem) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j <= maxItem; j++) {
            sb.append(numbers[j]);
            if (j != maxItem) {
                sb.append('=');
            }
        }
        return sb.toString();
    }

    private boolean isDiscountCardInner(String number) {
        return cardRangeCache.isInRanges(number);
    }

    @Override
    public void saveCardCategoryWithRanges(String categoryGuid, Set<CardRange> cardRanges) {
        cardsDAO.saveCardCategoryWithRanges(categoryGuid, cardRanges);
    }

    @Override
    public Set<String> getApplicableCategories(@NotNull String number) {
        return cardRangeCache.getCategoriesForCard(number);
    }

    @Override
    public void refreshCardRanges() {
        cardRangeCache.refreshCardRanges();
    }

}
