package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of the loading screen: how long loading is expected to take, in seconds.
 */
public class LoaderInfo extends Info {

	private long duration;

	public LoaderInfo() {
	}

	public LoaderInfo(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

	public LoaderInfo setDuration(long duration) {
		this.duration = duration;
		return this;
	}
}
