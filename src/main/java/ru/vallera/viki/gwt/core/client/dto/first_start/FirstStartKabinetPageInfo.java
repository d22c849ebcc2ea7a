/*
 * Carries the title and description of one first-start page. They are filled either through the
 * two-argument constructor or through setters that return this for chaining. Under the no-argument
 * constructor both stay null until set.
 */
package ru.vallera.viki.gwt.core.client.dto.first_start;

import ru.vallera.viki.gwt.core.client.dto.Info;

/**
 * Info of the first start page about the personal account (kabinet): title and description.
 */
public class FirstStartKabinetPageInfo extends Info {

	private String title;
	private String description;

	public FirstStartKabinetPageInfo() {
	}

	public FirstStartKabinetPageInfo(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public FirstStartKabinetPageInfo setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public FirstStartKabinetPageInfo setDescription(String description) {
		this.description = description;
		return this;
	}
}
