/*
 * Keeps one process-wide map from measure code to MeasureEntity. load refills the map from the
 * cg_measure table, update changes or adds one entry, getMeasure reads an entry, and
 * getStringValues lists the codes. The map is static, so every caller shares it. Lookups made
 * before load has run find nothing and return null.
 */
package ru.vallera.pos.catalog.handlers;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.MeasureEntity;
import ru.vallera.pos.fiscalprinter.datastruct.documents.MeasureType;

public class MeasureEntityCache {
    private static final String SELECT_MEASURE = "SELECT * FROM cg_measure";
    private static final Map<String, MeasureEntity> cache = new ConcurrentHashMap<>();
    private static final Logger log = LoggerFactory.getLogger(MeasureEntityCache.class);

    public static MeasureEntity getMeasure(String code) {
        return cache.get(code);
    }

    public static void update(String code, String name) {
        MeasureEntity measure = cache.get(code);
        if (measure != null) {
            measure.setName(name);
        } else {
            measure = new MeasureEntity(code, name);
            cache.put(code, measure);
        }
    }

    public static void load(Connection connection) {
        try {
            // The map is cleared before the query runs, so if the query throws, the cache stays
            // empty until the next successful load.
            cache.clear();

            ResultSet rs = connection
                    .createStatement()
                    .executeQuery(SELECT_MEASURE);

            while (rs.next()) {
                String code = rs.getString("code");
                MeasureEntity measure = new MeasureEntity(code, rs.getString("name"));
                cache.put(code, measure);
            }
        } catch (SQLException sqle) {
            // SQL errors are only logged. The caller gets no signal apart from an empty or partly
            // filled cache.
            log.error("MeasureEntity load fail", sqle);
        }
    }

    /**
     * Codes are sorted by the natural order of MeasureType.ofCode(code), and the LinkedHashSet
     * keeps that order for the caller.
     */
    public static Set<String> getStringValues() {
        return cache
                .keySet()
                .stream()
                .sorted(Comparator.comparing(MeasureType::ofCode))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
