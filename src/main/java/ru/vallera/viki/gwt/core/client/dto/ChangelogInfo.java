package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.List;

/**
 * One part of the changes of a version: header and lines.
 */
public class ChangelogInfo implements IsSerializable {

	private String header;
	private List<String> content;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}
}
