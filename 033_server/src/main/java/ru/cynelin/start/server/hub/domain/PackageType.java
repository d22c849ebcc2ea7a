/*
 * Package levels of a marked item, from UNIT up to LEVEL5, each with a Russian description and an
 * optional comment. CISInfo prints the description and falls back to UNIT for unmatched names when
 * reading JSON.
 */
package ru.cynelin.start.server.hub.domain;

public enum PackageType {

    UNIT("Единица товара", "Товарная упаковка"),
    LEVEL1("Упаковка 1-го уровня", "Транспортная упаковка 1-го уровня"),
    LEVEL2("Упаковка 2-го уровня", "Транспортная упаковка 2-го уровня (на данный момент это SSCC)"),
    LEVEL3("Упаковка 3-го уровня"),
    LEVEL4("Упаковка 4-го уровня"),
    LEVEL5("Упаковка 5-го уровня");

    private final String description;
    private final String comment;

    PackageType(String description, String comment) {
        this.description = description;
        this.comment = comment;
    }

    /**
     * Leaves comment null, as for LEVEL3 to LEVEL5.
     */
    PackageType(String description) {
        this(description, null);
    }

    public String getDescription() {
        return description;
    }

    public String getComment() {
        return comment;
    }
}
