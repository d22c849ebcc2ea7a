package ru.vallera.viki.gwt.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Server side reactive value. {@link #set} tells the server listener (the scenario) and the client
 * listener (the browser copy); {@link #setInner} only stores the value. A bound property follows its
 * source.
 */
public class VikiProperty<T> {

	private T value;
	private T initValue;
	private Consumer<T> serverListener;
	private Consumer<T> clientListener;
	private final List<Consumer<T>> followers = new ArrayList<>();

	public VikiProperty() {
	}

	public VikiProperty(T value) {
		this.value = value;
	}

	public static <T> VikiProperty<T> of(T value) {
		return new VikiProperty<>(value);
	}

	public T get() {
		return value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		set(value);
	}

	public void set(T value) {
		if (Objects.equals(this.value, value)) {
			return;
		}
		this.value = value;
		if (serverListener != null) {
			serverListener.accept(value);
		}
		fireClient(value);
	}

	/**
	 * Stores the value without telling anybody.
	 */
	public void setInner(T value) {
		this.value = value;
	}

	/**
	 * A value that came from the client: stored and passed to the server listener only.
	 */
	public void setFromClient(T value) {
		this.value = value;
		if (serverListener != null) {
			serverListener.accept(value);
		}
		followers.forEach(f -> f.accept(value));
	}

	private void fireClient(T value) {
		if (clientListener != null) {
			clientListener.accept(value);
		}
		followers.forEach(f -> f.accept(value));
	}

	public void saveInitValue() {
		initValue = value;
	}

	public boolean isChanged() {
		return !Objects.equals(initValue, value);
	}

	public VikiProperty<T> setServerListener(Consumer<T> serverListener) {
		this.serverListener = serverListener;
		return this;
	}

	public Consumer<T> getServerListener() {
		return serverListener;
	}

	public void setClientListener(Consumer<T> clientListener) {
		this.clientListener = clientListener;
	}

	public Consumer<T> getClientListener() {
		return clientListener;
	}

	/**
	 * This property takes the source's value now and on each of its changes.
	 */
	public void bind(VikiProperty<T> source) {
		set(source.get());
		source.followers.add(this::set);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
