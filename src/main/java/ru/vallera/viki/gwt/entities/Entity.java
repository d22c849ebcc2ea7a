package ru.vallera.viki.gwt.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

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
	/**
	 * Entities whose task went to the browser, by id, until they are buried.
	 */
	private static final Map<Integer, Entity<?, ?, ?>> SHOWN = new ConcurrentHashMap<>();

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
		SHOWN.put(id, this);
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
	 * Copy key while the entity is shown.
	 *
	 * @return true if the entity took it
	 */
	public boolean copy() {
		return false;
	}

	/**
	 * Paste key while the entity is shown.
	 *
	 * @return true if the entity took it
	 */
	public boolean paste() {
		return false;
	}

	/**
	 * The shown entity with that id, null if there is none.
	 */
	public static Entity<?, ?, ?> getShown(int entityId) {
		return SHOWN.get(entityId);
	}

	static void forget(int entityId) {
		SHOWN.remove(entityId);
	}

	/**
	 * Passes input the browser typed into the entity with that id to its keyboard listener (its
	 * shadow); input for an unknown entity is dropped.
	 */
	private static void toKeyboard(int entityId, Consumer<KeyboardListener> input) {
		Entity<?, ?, ?> entity = SHOWN.get(entityId);
		if (entity != null && entity.getShadow() instanceof KeyboardListener) {
			input.accept((KeyboardListener) entity.getShadow());
		}
	}

	public static void onSendKeyEvent(int entityId, char key) {
		toKeyboard(entityId, l -> l.applyKey(key));
	}

	public static void onSendBackspace(int entityId) {
		toKeyboard(entityId, KeyboardListener::applyBackspace);
	}

	public static void onDelimiterEvent(int entityId, String delimiter) {
		toKeyboard(entityId, l -> l.applyDelimiter(delimiter));
	}

	public static void onSendString(int entityId, String value) {
		toKeyboard(entityId, l -> l.applyString(value));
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
