package ru.vallera.viki.gwt.core.client.dto;

import java.io.Serializable;

/**
 * Picture given as a data URL, with the size to draw it at.
 */
public class ImageContent implements Serializable {

	private String data;
	private int width;
	private int height;

	public ImageContent() {
	}

	/**
	 * An image (data URI) shown in its own size.
	 */
	public ImageContent(String data) {
		this.data = data;
	}

	public ImageContent(String data, int width, int height) {
		this.data = data;
		this.width = width;
		this.height = height;
	}

	public String getData() {
		return data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
