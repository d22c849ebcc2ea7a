/*
 * Holds the content of one wizard page, built with chained setters that each return this. Every
 * field starts null, because the class declares no constructor, only the implicit default.
 */
package ru.vallera.viki.gwt.core.client.dto.first_start;

import ru.vallera.viki.gwt.core.client.dto.Info;

/**
 * Info of a page of the first start wizard: its kind, title, description, information and e-mail.
 */
public class GreetingPageInfo extends Info {

	/**
	 * Picks the page kind, and through GreetingStyle.getImage this also names the picture to draw.
	 */
	private GreetingStyle greetingStyle;
	private String title;
	private String description;
	private String information;
	/**
	 * Stored as given, because nothing here checks its form.
	 */
	private String email;

	public GreetingStyle getGreetingStyle() {
		return greetingStyle;
	}

	public GreetingPageInfo setGreetingStyle(GreetingStyle greetingStyle) {
		this.greetingStyle = greetingStyle;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public GreetingPageInfo setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public GreetingPageInfo setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getInformation() {
		return information;
	}

	public GreetingPageInfo setInformation(String information) {
		this.information = information;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public GreetingPageInfo setEmail(String email) {
		this.email = email;
		return this;
	}
}
