package ru.vallera.pos.bank.smartsale.data;

/**
 * One row of the print data field (90) of the terminal: "tag^name^value".
 */
public class PrintData {

	/**
	 * What the row holds; the tag is the first item of the row.
	 */
	public enum PrintDataTags {
		FIRST_SLIP_TAG("1"),
		SECOND_SLIP_TAG("2"),
		UNKNOWN(null);

		private final String tag;

		PrintDataTags(String tag) {
			this.tag = tag;
		}

		public static PrintDataTags getPrintDataTagsByTag(String tag) {
			for (PrintDataTags value : values()) {
				if (value.tag != null && value.tag.equals(tag)) {
					return value;
				}
			}
			return UNKNOWN;
		}
	}

	private PrintDataTags tag;
	private String name;
	private String value;

	public PrintDataTags getTag() {
		return tag;
	}

	public void setTag(PrintDataTags tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
