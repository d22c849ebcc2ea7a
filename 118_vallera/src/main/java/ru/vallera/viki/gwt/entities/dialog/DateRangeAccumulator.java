/*
 * Extends the bucket walk to two dates joined by a spaced em dash and adds checks on finished
 * text. validate requires the whole trimmed text to match the pattern, validateRange also reports
 * an error message when the end date precedes the start, and getFrom and getTo parse the two
 * dates. Splitting uses the inherited RANGE_PATTERN, and each piece is trimmed before parsing.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.entities.dialog.buckets.BucketDay;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketDelimiter;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketMonth;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketYear;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.utils.formatters.Pattern;

public class DateRangeAccumulator extends BucketRangeAccumulator {

    private static final DateTimeFormatter FORMATTER = Pattern.DDMMYYYY_dots.formatter();
    /**
     * Checks digit ranges only: days 01–31, months 01–12, years 1900–2999, with the same spaced em
     * dash between the dates.
     */
    private static final String DATE_RANGE_PATTERN = "(0[1-9]|[12][0-9]|3[01])\\.(0[1-9]|1[012])\\.(19\\d{2}|2\\d{3}) — (0[1-9]|[12][0-9]|3[01])\\.(0[1-9]|1[012])\\.(19\\d{2}|2\\d{3})";
    private static final String DELIMITER = ".";

    public DateRangeAccumulator(Consumer<String> inputListener, Consumer<String> onMainButtonAction) {
        super(inputListener, onMainButtonAction, Arrays.asList(
            new BucketDay(),
            new BucketDelimiter(DELIMITER),
            new BucketMonth(),
            new BucketDelimiter(DELIMITER),
            new BucketYear(),
            new BucketDelimiter(" \u2014 "),
            new BucketDay(),
            new BucketDelimiter(DELIMITER),
            new BucketMonth(),
            new BucketDelimiter(DELIMITER),
            new BucketYear()
        ));
    }

    @Override
    public String getDelimiter() {
        return DELIMITER;
    }

    @Override
    public boolean validate(String value) {
        return java.util.regex.Pattern.matches(DATE_RANGE_PATTERN, StringUtils.trimToEmpty(value));
    }

    @Override
    public String validateRange(String value) {
        // Incomplete or malformed text gives an empty result, so only a complete range with the
        // end before the start yields an error; equal dates pass.
        if(!validate(value)) {

            return "";
        }

        List<LocalDate> dates = parseRange(value);

        return dates.get(1).compareTo(dates.get(0)) < 0 ? VikiLang.getString("Range.InvalidDates") : "";
    }

    private static List<LocalDate> parseRange(String value) {
        // Expects text that validate accepts; other text can fail to split into two dates or to
        // parse.
        return Stream.of(RANGE_PATTERN.split(value))
            .map(v -> LocalDate.parse(StringUtils.trimToEmpty(v), FORMATTER))
            .collect(Collectors.toList());
    }

    public static LocalDate getFrom(String value) {
        return parseRange(value).get(0);
    }

    public static LocalDate getTo(String value) {
        return parseRange(value).get(1);
    }
}
