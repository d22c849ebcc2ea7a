/*
 * Maps each data source to a fixed integer id and back, with the reverse lookup served from a map
 * built once when the enum class loads.
 */
package ru.cynelin.start.catalog;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum DataSource {
    UNKNOWN(0),
    EXCEL(1),
    TXT(2),
    EGAIS(3),
    KABINET(4),
    CASH(5),
    EDO(6),
    MANUAL(7),
    KONTUR_MARKET(8);

    private static final Map<Integer, DataSource> cachedById;

    static {
        // Collectors.toMap throws on duplicate keys, so each constant needs a distinct id or class
        // initialization fails.
        cachedById = Arrays.stream(DataSource.values())
                .collect(Collectors.toMap(DataSource::getId, Function.identity()));
    }

    private final int id;

    DataSource(int id) {
        this.id = id;
    }

    // Unrecognised ids map to UNKNOWN rather than null
    public static DataSource getById(int id) {
        return cachedById.getOrDefault(id, UNKNOWN);
    }

    public int getId() {
        return id;
    }
}
