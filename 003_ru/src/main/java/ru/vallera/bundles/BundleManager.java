/*
 * Keeps one implementation per interface class in static maps and runs callbacks waiting for that
 * class. add stores the object and runs the listeners queued for its class; addListener queues a
 * listener and runs it at once if the class is already registered. getWhenAvailable wraps a
 * consumer so that it receives the registered object. Each listener is removed before it runs, so
 * it fires once.
 */
package ru.vallera.bundles;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

@Deprecated
public class BundleManager {

	/**
	 * A later add for the same class replaces the stored object.
	 */
	private static Map<Class, Object> instances = new ConcurrentHashMap<>();
	private static Map<Class, Set<Runnable>> messages = new ConcurrentHashMap<>();
	
	@Deprecated
	public static <T> T get(Class<T> clazz) {
		return (T) instances.get(clazz);
	}
	
	@Deprecated
	public static <I> void add(Class<I> interfaceClass, I impl) {
		instances.put(interfaceClass, impl);
		sendMessages((Class) interfaceClass);
	}

	private static final Object messagesSync = new Object();

	// Runs each listener waiting for the class once and drops it from the waiting set
	private static void sendMessages(Class inst) {
		synchronized (messagesSync) {
			if (messages.containsKey(inst)) {
				// Iterates a snapshot of the waiting set, because running listeners may change
				// that set.
				Set<Runnable> runn = new HashSet<>();
				runn.addAll(messages.get(inst));
				for (Runnable runnable : runn) {
					Set<Runnable> message = messages.get(inst);
					if (message != null) {
						message.remove(runnable);
					}
					runnable.run();
				}
				Set<Runnable> message = messages.get(inst);
				if (message != null && message.isEmpty()) {
					messages.remove(inst);
				}
			}
		}
	}

	@Deprecated
	public static void addListener(Class clazz, Runnable runnable) {
		Set<Runnable> runSet = messages.computeIfAbsent(clazz, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
		runSet.add(runnable);
		// If the class is already registered, the listener runs immediately on the caller's
		// thread.
		if (instances.containsKey(clazz)) {
			sendMessages(clazz);
		}
	}

	@Deprecated
	public static <T> void getWhenAvailable(Class<T> cls, Consumer<T> consumer) {
		addListener(cls, () -> consumer.accept(get(cls)));
	}
}
