package ru.vallera.viki.gwt.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.vallera.viki.gwt.core.client.dialogs.base.Action;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.properties.PropertyHandler;

/**
 * Server half of what an entity shows in the browser: the actions and properties sent to it, by
 * the ids the browser answers with.
 */
public abstract class Shadow {

	private static volatile PropertyHandler propertyHandler;

	private final int entityId;
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<Integer, HasAction> actions = new HashMap<>();
	private final Map<Integer, VikiProperty<?>> properties = new HashMap<>();
	/**
	 * Radio buttons shown together: selecting one clears the others.
	 */
	private final List<RadioSettingsItem<?>> radioItems = new ArrayList<>();

	protected Shadow(int entityId) {
		this.entityId = entityId;
	}

	public static void setPropertyHandler(PropertyHandler handler) {
		propertyHandler = handler;
	}

	public synchronized void addRadioItem(RadioSettingsItem<?> item) {
		radioItems.add(item);
	}

	public synchronized List<RadioSettingsItem<?>> getRadioItems() {
		return new ArrayList<>(radioItems);
	}

	public int getEntityId() {
		return entityId;
	}

	/**
	 * Makes the client action of a server action and keeps the server action under its id. Null
	 * gives null.
	 */
	public synchronized <A extends Action> A registerAction(ServerAction<A> action) {
		if (action == null) {
			return null;
		}
		A clientAction = action.createClientAction(this);
		if (clientAction instanceof BaseAction && action instanceof HasAction) {
			BaseAction<?> base = (BaseAction<?>) clientAction;
			int id = ids.incrementAndGet();
			actions.put(id, (HasAction) action);
			base.setActionId(id);
			if (action instanceof AbstractServerAction) {
				AbstractServerAction server = (AbstractServerAction) action;
				((BaseAction) base).setInfo(server.getInfo());
				base.setCloseable(server.isEntityKiller());
				base.setEnabled(registerClientProperty(server.enabledProperty()));
				base.setVisible(registerClientProperty(server.visibleProperty()));
			}
		}
		return clientAction;
	}

	/**
	 * Client action that runs what the object holds at click time.
	 */
	public synchronized BaseAction registerSimpleAction(HasAction action) {
		if (action == null) {
			return null;
		}
		int id = ids.incrementAndGet();
		actions.put(id, action);
		BaseAction result = new BaseAction();
		result.setActionId(id);
		return result;
	}

	/**
	 * Makes the browser copy of the property; later server changes of the property reach it.
	 */
	public synchronized <T> VikiClientProperty<T> registerClientProperty(VikiProperty<T> property) {
		if (property == null) {
			return null;
		}
		int id = ids.incrementAndGet();
		properties.put(id, property);
		VikiClientProperty<T> clientProperty = new VikiClientProperty<>(entityId, id, property.get());
		if (property instanceof VikiBooleanProperty) {
			// A click on the property's widget (toggle, check box, radio button) flips it.
			VikiBooleanProperty flag = (VikiBooleanProperty) property;
			int actionId = ids.incrementAndGet();
			actions.put(actionId, () -> () -> flag.setFromClient(!flag.get()));
			clientProperty.setActionId(actionId);
		}
		PropertyHandler handler = propertyHandler;
		if (handler != null) {
			handler.registerProperty(property, clientProperty);
		}
		return clientProperty;
	}

	/**
	 * Runs the action the browser clicked.
	 *
	 * @return false if no such action
	 */
	public boolean onAction(int actionId) {
		HasAction action;
		synchronized (this) {
			action = actions.get(actionId);
		}
		if (action == null) {
			return false;
		}
		if (action instanceof AbstractServerAction) {
			((AbstractServerAction<?, ?>) action).execute();
		} else if (action.getOnAction() != null) {
			action.getOnAction().run();
		}
		return true;
	}

	/**
	 * A value the browser changed.
	 */
	@SuppressWarnings("unchecked")
	public <T> boolean onPropertyChange(int propertyId, T value) {
		VikiProperty<T> property;
		synchronized (this) {
			property = (VikiProperty<T>) properties.get(propertyId);
		}
		if (property == null) {
			return false;
		}
		property.setFromClient(value);
		return true;
	}
}
