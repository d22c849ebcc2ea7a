/*
 * Holds an in-memory list of indexed ranges loaded from the DAO and answers card lookups by
 * scanning it linearly. The list is copy-on-write, so lookups can iterate while a refresh replaces
 * its contents.
 */
package ru.vallera.pos.cards.service;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import ru.vallera.pos.cards.CardsDAO;

public class CardRangeCache {

    private final CardsDAO cardsDAO;

    private CopyOnWriteArrayList<IndexedCardRange> cardRanges = new CopyOnWriteArrayList<>();

    public CardRangeCache(CardsDAO cardsDAO) {
        this.cardsDAO = cardsDAO;
    }

    /**
     * Returns the union of the categories of every range that contains the number; an unmatched
     * number gives an empty set.
     */
    public Set<String> getCategoriesForCard(String cardNumber) {
        return cardRanges.stream()
                .filter(cr -> cr.contains(cardNumber))
                .flatMap(icr -> icr.getCategories().stream())
                .collect(Collectors.toSet());
    }

    public boolean isInRanges(String cardNumber) {
        return cardRanges.stream().anyMatch(cr -> cr.contains(cardNumber));
    }

    /**
     * A refresh also deletes unused categories in the database, through the DAO.
     */
    public void refreshCardRanges() {
        List<IndexedCardRange> newRanges = cardsDAO.deleteUnusedAndGetActualRanges();
        cardRanges.clear();
        cardRanges.addAll(newRanges);
    }

}
