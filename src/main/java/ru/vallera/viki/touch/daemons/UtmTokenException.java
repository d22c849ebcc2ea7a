package ru.vallera.viki.touch.daemons;

/**
 * The UTM cannot work because its key token (Rutoken/JaCarta) is not inserted.
 */
public class UtmTokenException extends RuntimeException {
	public UtmTokenException(String message) {
		super(message);
	}
}
