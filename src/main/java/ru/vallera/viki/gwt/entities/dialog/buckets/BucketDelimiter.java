package ru.vallera.viki.gwt.entities.dialog.buckets;

/**
 * Fixed delimiter between two parts; it shows once the cursor passes it.
 */
public class BucketDelimiter extends Bucket {

	private final String delimiter;

	public BucketDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getDelimiter() {
		return delimiter;
	}

	/**
	 * The cursor passed the delimiter.
	 */
	public void eventDelimiter() {
		value = delimiter;
	}

	@Override
	public void appendAndSet(String key) {
		eventDelimiter();
	}

	@Override
	public void dependAndSet() {
		value = "";
	}

	@Override
	public boolean isFill() {
		return isNotEmpty();
	}

	@Override
	public boolean makeValue() {
		value = delimiter;
		return true;
	}
}
