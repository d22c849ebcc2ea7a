package ru.vallera.viki.gwt.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.Task;

/**
 * Something the UI shows (dialog, page, panel): its info, its shadow that keeps the actions and
 * properties sent to the browser, and the task that shows it.
 *
 * @param <T> task sent to the browser
 * @param <S> shadow
 * @param <I> info
 */
public abstract class Entity<T extends Task<I>, S extends Shadow, I extends Info> {

	private static final AtomicInteger IDS = new AtomicInteger();

	private final int id = IDS.incrementAndGet();
	private final I info;
	private S shadow;
	private T task;
	private final List<AbstractServerAction<?, ?>> defaultActions = new ArrayList<>();

	protected Entity(I info) {
		this.info = info;
	}

	protected abstract T generateTask(S shadow);

	protected abstract S generateShadow(int entityId);

	public int getId() {
		return id;
	}

	public I getInfo() {
		return info;
	}

	public synchronized S getShadow() {
		if (shadow == null) {
			shadow = generateShadow(id);
		}
		return shadow;
	}

	/**
	 * The task that shows the entity, made once.
	 */
	public synchronized T getTask() {
		if (task == null) {
			task = generateTask(getShadow());
			task.setEntityId(id);
			task.setTaskId(id);
			task.setInfo(info);
		}
		return task;
	}

	/**
	 * Actions that Enter runs (the first visible and enabled one).
	 */
	protected void registerDefaultAction(AbstractServerAction<?, ?>... actions) {
		defaultActions.clear();
		Arrays.stream(actions).filter(Objects::nonNull).forEach(defaultActions::add);
	}

	/**
	 * A key pressed while the entity is shown.
	 *
	 * @return true if the entity took it
	 */
	public boolean applyRawKey(Key key) {
		if (key.isEnter()) {
			for (AbstractServerAction<?, ?> action : defaultActions) {
				if (action.isVisible() && action.isEnabled()) {
					action.execute();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An action the browser clicked in this entity.
	 */
	public boolean onAction(int actionId) {
		return getShadow().onAction(actionId);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{id=" + id + ", info=" + info + '}';
	}
}
