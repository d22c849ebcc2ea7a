package ru.cynelin.start.server.dadata.domain;

/**
 * An organisation's address: the text and its parts.
 */
public class SuggestionAddress {
    private String value;
    private AddressData data;

    public String getValue() {
        return value;
    }

    public AddressData getData() {
        return data;
    }
}
