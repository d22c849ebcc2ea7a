package ru.vallera.viki.gwt.entities;

import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dto.Info;

/**
 * Server action: its info, what it runs, its enabled and visible state. An entity killer closes
 * the entity (dialog) it belongs to when it runs.
 */
public abstract class AbstractServerAction<I extends Info, A extends BaseAction<I>> implements ServerAction<A>, HasAction {

	private final I info;
	private Runnable onAction;
	private boolean entityKiller;
	private final VikiBooleanProperty enabled = VikiBooleanProperty.of(true);
	private final VikiBooleanProperty visible = VikiBooleanProperty.of(true);

	protected AbstractServerAction(I info, Runnable onAction, boolean entityKiller) {
		this.info = info;
		this.onAction = onAction;
		this.entityKiller = entityKiller;
	}

	public I getInfo() {
		return info;
	}

	@Override
	public Runnable getOnAction() {
		return onAction;
	}

	public void setOnAction(Runnable onAction) {
		this.onAction = onAction;
	}

	public boolean isEntityKiller() {
		return entityKiller;
	}

	public void setEntityKiller(boolean entityKiller) {
		this.entityKiller = entityKiller;
	}

	/**
	 * Runs the action if it is enabled and visible.
	 */
	public void execute() {
		if (onAction != null && isEnabled() && isVisible()) {
			onAction.run();
		}
	}

	public VikiBooleanProperty enabledProperty() {
		return enabled;
	}

	public VikiBooleanProperty visibleProperty() {
		return visible;
	}

	public boolean isEnabled() {
		return enabled.get();
	}

	public boolean isVisible() {
		return visible.get();
	}

	/**
	 * Sets the state without telling the browser (before it is shown).
	 */
	public void setEnabledInner(boolean enabled) {
		this.enabled.setInner(enabled);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{info=" + info + '}';
	}
}
