/*
 * Holds three client properties for the update download screen, title, description and progress,
 * next to its UpgradeDownloaderInfo, and turns into an UpgradeDownloaderEvent that passes this
 * task to the views.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.UpgradeDownloaderInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.UpgradeDownloaderEvent;

/**
 * The update download screen: title, description and progress (percent; negative: unknown).
 */
public class UpgradeDownloaderTask extends Task<UpgradeDownloaderInfo> implements TaskWithGwtEvent {

	private VikiClientProperty<String> title;
	private VikiClientProperty<String> description;
	/**
	 * Each property stays null until its setter is called; the task keeps only the reference.
	 */
	private VikiClientProperty<Double> progress;

	public VikiClientProperty<String> getTitle() {
		return title;
	}

	public void setTitle(VikiClientProperty<String> title) {
		this.title = title;
	}

	public VikiClientProperty<String> getDescription() {
		return description;
	}

	public void setDescription(VikiClientProperty<String> description) {
		this.description = description;
	}

	public VikiClientProperty<Double> getProgress() {
		return progress;
	}

	public void setProgress(VikiClientProperty<Double> progress) {
		this.progress = progress;
	}

	/**
	 * A fresh event per call, each pointing at this task.
	 */
	@Override
	public GwtEvent createGwtEvent() {
		return new UpgradeDownloaderEvent(this);
	}
}
