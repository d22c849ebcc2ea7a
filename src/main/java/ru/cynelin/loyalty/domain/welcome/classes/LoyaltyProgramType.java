package ru.cynelin.loyalty.domain.welcome.classes;

/**
 * Kind of a loyalty program: bonus points or an accumulated-total discount.
 */
public enum LoyaltyProgramType {
    Bonuses("Бонусная программа"),
    Accumulations("Накопительная скидка");

    private final String description;

    LoyaltyProgramType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
