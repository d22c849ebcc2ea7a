package ru.vallera.viki.gwt.entities.dialog;

import java.util.List;
import java.util.function.Consumer;

import ru.vallera.viki.gwt.entities.dialog.buckets.Bucket;

/**
 * Range typed in parts.
 */
public abstract class BucketRangeAccumulator extends BucketAccumulator implements RangeAccumulator {

	public static final String RANGE_DELIMITER = " \u2014 ";

	protected BucketRangeAccumulator(Consumer<String> inputListener, Consumer<String> onMainButtonAction, List<Bucket> buckets) {
		super(inputListener, onMainButtonAction, buckets);
	}
}
