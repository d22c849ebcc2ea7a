package ru.vallera.viki.gwt.launcher;

/**
 * What the launcher needs to open the UI: the screen size and the run modes.
 */
public class LauncherUIInfo {

	private final int width;
	private final int height;
	private final boolean developMode;
	private final boolean testMode;
	private final boolean standalone;

	public LauncherUIInfo(int width, int height, boolean developMode, boolean testMode, boolean standalone) {
		this.width = width;
		this.height = height;
		this.developMode = developMode;
		this.testMode = testMode;
		this.standalone = standalone;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isDevelopMode() {
		return developMode;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public boolean isStandalone() {
		return standalone;
	}
}
