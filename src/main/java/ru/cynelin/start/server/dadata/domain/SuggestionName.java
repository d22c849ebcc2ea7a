package ru.cynelin.start.server.dadata.domain;

/**
 * Names of an organisation with its legal form: full and short.
 */
public class SuggestionName {
    private String fullWithOpf;
    private String shortWithOpf;

    public String getFullWithOpf() {
        return fullWithOpf;
    }

    public String getShortWithOpf() {
        return shortWithOpf;
    }
}
