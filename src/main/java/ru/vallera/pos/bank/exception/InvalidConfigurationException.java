package ru.vallera.pos.bank.exception;

import java.awt.image.BufferedImage;

/**
 * Settings of a payment service are missing or wrong; carries a title and an image that explain
 * to the operator how to set it up.
 */
public class InvalidConfigurationException extends BankException {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final transient BufferedImage image;

	public InvalidConfigurationException(String message, String title, BufferedImage image) {
		super(message);
		this.title = title;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public BufferedImage getImage() {
		return image;
	}
}
