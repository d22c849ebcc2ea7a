package ru.cynelin.start.server.update.domain;

import java.util.List;

/**
 * A titled block of text lines sent by the update server.
 */
public class ServerInfo {
	private String header;
	private List<String> content;

	public String getHeader() {
		return header;
	}

	public ServerInfo setHeader(String header) {
		this.header = header;
		return this;
	}

	public List<String> getContent() {
		return content;
	}

	public ServerInfo setContent(List<String> content) {
		this.content = content;
		return this;
	}
}
