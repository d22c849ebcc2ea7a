/*
 * Update download screen, built from the info's text and initial description plus a progress
 * value. generateTask registers all three on a plain BaseShadow, and the setters change them
 * later.
 */
package ru.vallera.viki.gwt.entities.settings;

import ru.vallera.viki.gwt.core.client.dto.UpgradeDownloaderInfo;
import ru.vallera.viki.gwt.core.client.tasks.UpgradeDownloaderTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiDoubleProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

/**
 * The update download screen: title, description and progress.
 */
public class UpgradeDownloaderEntity extends Entity<UpgradeDownloaderTask, BaseShadow, UpgradeDownloaderInfo> {

	private final VikiStringProperty title;
	private final VikiStringProperty description;
	/**
	 * Starts at -1, below zero, which the setProgress comment gives as unknown.
	 */
	private final VikiDoubleProperty progress = VikiDoubleProperty.of(-1d);

	public UpgradeDownloaderEntity(UpgradeDownloaderInfo info) {
		super(info);
		// The title and description are read from the info only once, here, and afterwards change
		// only through the setters.
		title = VikiStringProperty.of(info.getText());
		description = VikiStringProperty.of(info.getInitDescription());
	}

	@Override
	protected UpgradeDownloaderTask generateTask(BaseShadow shadow) {
		// Builds a new task on each call, each one registering the same three properties.
		UpgradeDownloaderTask task = new UpgradeDownloaderTask();
		task.setTitle(shadow.registerClientProperty(title));
		task.setDescription(shadow.registerClientProperty(description));
		task.setProgress(shadow.registerClientProperty(progress));
		return task;
	}

	@Override
	protected BaseShadow generateShadow(int entityId) {
		return new BaseShadow(entityId);
	}

	public void setTitle(String title) {
		this.title.set(title);
	}

	public void setDescription(String description) {
		this.description.set(description);
	}

	/**
	 * Percent done; negative while unknown.
	 */
	public void setProgress(double progress) {
		this.progress.set(progress);
	}
}
