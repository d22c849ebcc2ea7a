/*
 * Stores card categories with their number ranges and reads the ranges back for lookup, running
 * each operation inside one transaction of the shared template. A save replaces all ranges of the
 * category with the given guid. The read first removes categories that are no longer the
 * 'categories[0]' property value of a discount plugin. It then returns each distinct range
 * together with every category guid that shares it.
 */
package ru.vallera.pos.cards;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.vallera.cards.common.CardRange;
import ru.vallera.pos.cards.service.IndexedCardRange;
import ru.cynelin.start.services.db.DBHandler;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.db.SimpleTransactionTemplate;

public class CardsDAO {

    private static final Logger log = LoggerFactory.getLogger(CardsDAO.class);

    private final JdbcTemplate jdbcTemplate;
    private final SimpleTransactionTemplate t;

    public CardsDAO(DBService dbService) {
        final DBHandler dbHandler = dbService.getHandler();
        t = dbHandler.getTransactionTemplate();
        jdbcTemplate = dbHandler.getJdbcTemplate();
    }

    /**
     * When the guid is new, a category row is created; otherwise its id is reused and its old
     * ranges are deleted, so the stored ranges then equal the given set. An empty set leaves the
     * category with no ranges.
     */
    public void saveCardCategoryWithRanges(String categoryGuid, Set<CardRange> ranges) {
        t.inTransaction(s -> {
            List<Long> existCategory = jdbcTemplate.queryForList("SELECT id FROM card_cardtype WHERE guid = ?", Long.class, categoryGuid);
            long categoryId;
            if (existCategory.isEmpty()) {
                // The PostgreSQL RETURNING clause yields the generated id from the same statement.
                categoryId = jdbcTemplate.queryForObject("INSERT INTO card_cardtype (guid) VALUES (?) RETURNING id", Long.class, categoryGuid);
            } else {
                categoryId = existCategory.get(0);
                jdbcTemplate.update("DELETE FROM card_cardrange WHERE cardtype_id = (SELECT id FROM card_cardtype WHERE guid = ?)", categoryGuid);
            }

            for (CardRange range : ranges) {
                jdbcTemplate.update("INSERT INTO card_cardrange (countfield, startfield, cardtype_id) VALUES (?, ?, ?)",
                        range.getCount(), range.getStart(), categoryId);
            }
        });
    }

    public List<IndexedCardRange> deleteUnusedAndGetActualRanges() {
        return t.inTransaction(() -> {
            // This runs before the read, so ranges of removed categories are never returned.
            jdbcTemplate.update("DELETE FROM card_cardtype WHERE guid NOT IN (SELECT value FROM discounts_action_plugin_property WHERE name = 'categories[0]')");
            // Grouping by count and start merges identical ranges of several categories into one
            // row, and array_agg collects their guids; for example, two categories that both have
            // start 1000 and count 50 give one row with both guids.
            List<IndexedCardRange> ranges = jdbcTemplate.query("SELECT r.countfield, r.startfield, array_agg(cat.guid) categories " +
                            " FROM card_cardrange r JOIN card_cardtype cat ON cat.id = r.cardtype_id GROUP BY countfield, startfield",
                    (rs, rowNum) -> {
                        // The JDBC array is read as String[] and turned into a set, which drops
                        // duplicate guids.
                        Set<String> categories = Stream.of((String[]) rs.getArray("categories").getArray()).collect(Collectors.toSet());
                        String firstCard = rs.getString("startfield");
                        long count = rs.getLong("countfield");
                        // A row that CardRange.from or the constructor rejects is logged and
                        // mapped to null, so the whole query does not fail.
                        try {
                            return new IndexedCardRange(CardRange.from(firstCard, count), categories);
                        } catch (Exception e) {
                            log.error("Unable to create card range from first card '{}' ({} cards)", firstCard, count, e);
                        }
                        return null;
                    });
            // Null entries from rejected rows are removed here.
            return ranges.stream().filter(Objects::nonNull).collect(Collectors.toList());
        });
    }
}
