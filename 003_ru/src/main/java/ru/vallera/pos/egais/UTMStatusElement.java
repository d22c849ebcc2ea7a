/*
 * Holds one status line for display: a caption, an optional description and a fixed StatusType.
 * Only the description can change, which lets the parser append a build number to an existing
 * version line. toString leaves the description out when it is null.
 */
package ru.vallera.pos.egais;

public class UTMStatusElement {

	private final String caption;
	private       String description;
	private final StatusType type;

	UTMStatusElement(String caption, String description, StatusType type) {
		this.caption = caption;
		this.description = description;
		this.type = type;
	}

	UTMStatusElement(String caption) {
		this(caption, null, StatusType.SUCCESS);
	}

	public String getCaption() {
		return caption;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public StatusType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "UTMStatusElement{" +
				"caption='" + caption + '\'' +
				(description != null ? ", description='" + description + '\'' : "") +
				", type=" + type +
				'}';
	}
}
