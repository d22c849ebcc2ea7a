/*
 * Wraps one party suggestion: a display value plus nested SuggestionData. Each getter reaches into
 * the name and address and falls back when data or a nested part is absent.
 */
package ru.cynelin.start.server.dadata.domain;

import org.apache.commons.lang3.StringUtils;

public class Suggestion {

    private String value;
    private SuggestionData data;

    public Suggestion() {
    }

    /**
     * A suggestion that carries only the KPP, as a stand-in lookup gives it.
     */
    public Suggestion(String kpp) {
        this.data = new SuggestionData(kpp);
    }

    public String getValue() {
        return value;
    }

    public String getInn() {
        // With no data, the INN comes back null, while the KPP and OGRN getters below return an
        // empty string instead.
        return data != null ? data.getInn() : null;
    }

    public String getKpp() {
        return data != null ? data.getKpp() : "";
    }

    public String getOgrn() {
        return data != null ? data.getOgrn() : "";
    }

    public String getShortName() {
        // Uses the short name with legal form; if that is blank it uses the full name, and with no
        // data or name it uses the plain value.
        return data != null && data.getName() != null
                ? StringUtils.defaultIfBlank(data.getName().getShortWithOpf(), data.getName().getFullWithOpf())
                : value;
    }

    public String getFullName() {
        return data != null && data.getName() != null
                ? data.getName().getFullWithOpf()
                : value;
    }

    public String getAddress() {
        return data != null && data.getAddress() != null
                ? data.getAddress().getValue()
                : "";
    }

    public AddressData getAddressData() {
        return data != null && data.getAddress() != null
                ? data.getAddress().getData()
                : null;
    }

    public SuggestionData getSuggestionData() {
        return data;
    }

    public String getDescription() {
        // Gives "Адрес: " plus the address value only when that value is not blank; otherwise it
        // gives an empty string.
        return data != null && data.getAddress() != null && StringUtils.isNotBlank(data.getAddress().getValue())
                ? "Адрес: " + data.getAddress().getValue() : "";
    }

    public String getDescription(String defaultValue) {
        // With data present this gives "INN (short name)", for example "123 (X)"; without data it
        // returns the caller's default.
        return data != null ? String.format("%s (%s)", data.getInn(), data.getName().getShortWithOpf()) : defaultValue;
    }
}
