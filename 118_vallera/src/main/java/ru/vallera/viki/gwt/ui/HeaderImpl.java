/*
 * Holds the header state and drives the header widget. The header entity is put into a
 * VikiValueAwaiter by setHeaderEntity, and every reader takes it back out with waitFor. Tool,
 * main-menu and kebab buttons are switched through the enabled properties of the HeaderTools and
 * HeaderMenuTools actions. Kebab menus are wrapped in an entity and sent to the event source
 * through the GraveDigger. The widget reports readiness through fireWidgetIsReady, which counts
 * down uiLocker, and setTitle waits on that locker.
 */
package ru.vallera.viki.gwt.ui;

import java.util.List;
import java.util.function.Consumer;

import ru.vallera.viki.executors.VikiLocker;
import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.eventsources.HeaderEventSource;
import ru.vallera.viki.gwt.core.client.tasks.header.HeaderTask;
import ru.vallera.viki.gwt.entities.GraveDigger;
import ru.vallera.viki.gwt.entities.KebabMenuEntity;
import ru.vallera.viki.gwt.entities.header.HeaderEntity;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.places.common.Header;

/**
 * Шапка
 */
class HeaderImpl extends HasEventSourceClientImpl<HeaderEventSource> implements Header {

	private final GraveDigger graveDigger = new GraveDigger();

	private VikiValueAwaiter<HeaderEntity> headerAwaiter = new VikiValueAwaiter<>("headerAwaiter");

	private VikiLocker uiLocker = new VikiLocker();
	private volatile List<MenuServerAction> kebabActions;
	private volatile List<HeaderTools> headerTools;

	private Consumer<Integer> groupSelectedListeners;

	@Override
	public void setHeaderEntity(final HeaderEntity entity) {
		headerAwaiter.set(entity);
	}

	@Override
	public HeaderEntity getHeaderEntity() {
		return headerAwaiter.waitFor();
	}

	@Override
	public void showHeaderTools(final List<HeaderTools> tools) {
		// The list is compared by reference, so the same list object is skipped, but a new list
		// with equal contents still re-applies every flag.
		if (headerTools == tools) {
			return;
		}
		for (HeaderTools tool : HeaderTools.values()) {
			// KEBAB is left out here because its state depends only on whether kebab actions
			// exist, which updateKebabActions decides.
			if (tool != HeaderTools.KEBAB) {
				tool.getAction().enabledProperty().set(tools.contains(tool));
			}
		}
		headerTools = tools;
	}

	@Override
	public void updateMainMenuButton(HeaderMenuTools mainMenuButton) {
		for (HeaderMenuTools value : HeaderMenuTools.values()) {
			// Only the matching button ends up enabled and every other one is disabled, and a null
			// argument disables them all.
			value.getAction().enabledProperty().set(value == mainMenuButton);
		}
	}

	@Override
	public void updateKebabActions(List<MenuServerAction> kebabActions) {
		if (this.kebabActions == kebabActions) {
			return;
		}
		if (kebabActions.isEmpty()) {
			HeaderTools.KEBAB.getAction().enabledProperty().set(false);
		} else {
			KebabMenuEntity entity = new KebabMenuEntity(kebabActions);
			graveDigger.entityBorned(entity, task -> getEventSourceSync().updateKebabMenu(task));
			HeaderTools.KEBAB.getAction().enabledProperty().set(true);
		}
		this.kebabActions = kebabActions;
	}

	@Override
	public void setTitle(String title) {
		// A null title is dropped while the locker still has a count, rather than waiting for the
		// widget to become ready.
		if (uiLocker.getCount() > 0 && title == null) {
			return;
		}
		uiLocker.await();
		getHeaderEntitySync().getDescription().set(title);
	}

	public HeaderTask getHeaderTask() {
		return getHeaderEntitySync().getTask();
	}

	public void fireWidgetIsReady() {
		uiLocker.countDown();
	}

	public void fireGroupSelected(Integer groupId) {
		groupSelectedListeners.accept(groupId);
	}

	@Override
	public void setGroupSelectedListeners(Consumer<Integer> groupSelectedListeners) {
		this.groupSelectedListeners = groupSelectedListeners;
	}

	private HeaderEntity getHeaderEntitySync() {
		return headerAwaiter.waitFor();
	}
}
