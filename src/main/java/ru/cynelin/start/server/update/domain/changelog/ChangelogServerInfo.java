/*
 * Mirrors ServerInfo field for field, with setters that return this so one change block can be
 * built in a single chained expression.
 */
package ru.cynelin.start.server.update.domain.changelog;

import java.util.List;

/**
 * A titled block of changes of one version.
 */
public class ChangelogServerInfo {
	private String header;
	private List<String> content;

	public String getHeader() {
		return header;
	}

	public ChangelogServerInfo setHeader(String header) {
		this.header = header;
		return this;
	}

	public List<String> getContent() {
		return content;
	}

	public ChangelogServerInfo setContent(List<String> content) {
		this.content = content;
		return this;
	}
}
