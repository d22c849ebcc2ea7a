package ru.vallera.pos.egais;

/**
 * An immutable pair of alcCode and form2. Without equals or hashCode, two keys match only by
 * identity.
 */
public class SearchKey {

    private final String alcCode;
    private final String form2;

    public SearchKey(String alcCode, String form2) {
        this.alcCode = alcCode;
        this.form2 = form2;
    }

    public String getAlcCode() {
        return alcCode;
    }

    public String getForm2() {
        return form2;
    }
}
