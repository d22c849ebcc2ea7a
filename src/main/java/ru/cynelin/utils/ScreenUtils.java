package ru.cynelin.utils;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.Window;
import java.util.Arrays;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen of a full-screen window.
 */
public class ScreenUtils {

	private static final Logger log = LoggerFactory.getLogger(ScreenUtils.class);

	/**
	 * Switches the screen of the window to the smallest display mode that still holds the window,
	 * the window taking the whole screen.
	 */
	public static void decreaseResolution(Window window) {
		GraphicsDevice device = window.getGraphicsConfiguration().getDevice();
		if (!device.isDisplayChangeSupported()) {
			log.warn("The screen resolution can't be changed");
			return;
		}
		Arrays.stream(device.getDisplayModes())
				.filter(m -> m.getWidth() >= window.getWidth() && m.getHeight() >= window.getHeight())
				.min(Comparator.comparingInt((DisplayMode m) -> m.getWidth() * m.getHeight()))
				.ifPresent(mode -> {
					device.setFullScreenWindow(window);
					device.setDisplayMode(mode);
				});
	}
}
