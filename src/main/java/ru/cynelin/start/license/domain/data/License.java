package ru.cynelin.start.license.domain.data;

/**
 * A licence of the licence server: its name and short key.
 */
public class License {
    private Long id;
    private String name;
    private String shortKey;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortKey() {
        return shortKey;
    }
}
