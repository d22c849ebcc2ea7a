/*
 * Party details behind a suggestion: KPP, INN, OGRN, name, address and management, exposed through
 * getters. The package-private constructor sets only the KPP, so every other getter of such an
 * object returns null.
 */
package ru.cynelin.start.server.dadata.domain;

public class SuggestionData {

    private String kpp;
    private String inn;
    private String ogrn;

    private SuggestionName name;
    private SuggestionAddress address;
    private Management management;

    public SuggestionData() {
    }

    SuggestionData(String kpp) {
        this.kpp = kpp;
    }

    public String getKpp() {
        return kpp;
    }

    public String getInn() {
        return inn;
    }

    public String getOgrn() {
        return ogrn;
    }

    public SuggestionName getName() {
        return name;
    }

    public SuggestionAddress getAddress() {
        return address;
    }

    public Management getManagement() {
        return management;
    }
}
