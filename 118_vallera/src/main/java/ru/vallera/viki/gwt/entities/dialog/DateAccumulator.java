/*
 * Sets up the bucket walk for a single date typed as day, month and year with dots between them,
 * and reports "." as the delimiter so pressing the dot key closes the current part.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.util.Arrays;
import java.util.function.Consumer;

import ru.vallera.viki.gwt.entities.dialog.buckets.BucketDay;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketDelimiter;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketMonth;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketYear;

public class DateAccumulator extends BucketAccumulator {

    private static final String DELIMITER = ".";

    public DateAccumulator(Consumer<String> inputListener, Consumer<String> onMainButtonAction) {
        super(inputListener, onMainButtonAction, Arrays.asList(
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
}
