/*
 * Boolean property that reads null as false and can divert client values to a runnable; not, and,
 * or return new properties kept in step with their sources through hidden relay properties.
 */
package ru.vallera.viki.gwt.entities;

/**
 * Boolean property with the logical combinations the entities bind to.
 */
public class VikiBooleanProperty extends VikiProperty<Boolean> {

	/**
	 * Run instead of storing a value the client sends (e.g. a radio button that only the server may
	 * switch).
	 */
	private Runnable onAction;

	public VikiBooleanProperty(Boolean value) {
		super(value);
	}

	public static VikiBooleanProperty of(boolean value) {
		return new VikiBooleanProperty(value);
	}

	public void setOnAction(Runnable onAction) {
		this.onAction = onAction;
	}

	@Override
	public void setFromClient(Boolean value) {
		// With a runnable set, the client value is dropped: it is not stored, and neither the
		// server listener nor the followers hear it.
		if (onAction != null) {
			onAction.run();
		} else {
			super.setFromClient(value);
		}
	}

	@Override
	public Boolean get() {
		return Boolean.TRUE.equals(super.get());
	}

	public VikiBooleanProperty not() {
		VikiBooleanProperty result = of(!get());
		// E.g. a = true gives a.not() false; a later a.set(false) reaches the relay, whose
		// listener runs the update and sets the result to true.
		setFollower(this, () -> result.set(!get()));
		return result;
	}

	public VikiBooleanProperty and(VikiProperty<Boolean> other) {
		VikiBooleanProperty result = of(get() && Boolean.TRUE.equals(other.get()));
		Runnable update = () -> result.set(get() && Boolean.TRUE.equals(other.get()));
		setFollower(this, update);
		setFollower(other, update);
		return result;
	}

	public VikiBooleanProperty or(VikiProperty<Boolean> other) {
		VikiBooleanProperty result = of(get() || Boolean.TRUE.equals(other.get()));
		Runnable update = () -> result.set(get() || Boolean.TRUE.equals(other.get()));
		setFollower(this, update);
		setFollower(other, update);
		return result;
	}

	private static void setFollower(VikiProperty<Boolean> source, Runnable update) {
		// The relay starts equal to the source, so bind stores nothing new and the update first
		// runs on a later change of the source.
		VikiProperty<Boolean> relay = VikiProperty.of(source.get());
		relay.setServerListener(v -> update.run());
		relay.bind(source);
	}
}
