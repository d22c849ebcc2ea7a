package ru.cynelin.start.server.dadata.domain;

/**
 * Статус юридического лица - Value	Description
 * ACTIVE	Действующая
 * LIQUIDATING	В процессе ликвидации или банкротства
 * LIQUIDATED	Ликвидирована
 */
public enum SuggestionsStatus {

    /**
     * SuggestionsRequest always filters by ACTIVE alone.
     */
    ACTIVE,
    LIQUIDATING,
    LIQUIDATED
}
