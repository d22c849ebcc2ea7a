/*
 * Gives callers access to the main GwtUI even when they ask for it before it has been registered.
 * registerUi stores the UI in a value awaiter, and every getter reads it through that awaiter's
 * waitFor. The onUI*Ready methods hand a consumer and the matching getter to
 * CoreExecutor.acceptAsync. fireUIReady waits asynchronously for the listener given to
 * setUiReadyListener, then calls it with the UI.
 */
package ru.vallera.viki.gwt.launcher;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.eventbus.BusFactory;
import ru.vallera.viki.gwt.eventbus.ToUIEventBus;
import ru.vallera.viki.gwt.eventbus.UIReadyListener;
import ru.vallera.viki.gwt.main.GwtUI;
import ru.vallera.viki.gwt.main.GwtUIManager;

public class RegistratorImpl implements Registrator {

	private static final Logger log = LoggerFactory.getLogger(RegistratorImpl.class);
	// Чтобы класс обладал функциями и Client, и Manager, но доступ к ним был не напрямую (геттеры разные будут (но реализуются ими всегда один и тот же синглтон))
	private static RegistratorImpl instance = new RegistratorImpl();
	/**
	 * Holds the UI passed to registerUi; the manager getter, the client getter and fireUIReady all
	 * read it from here.
	 */
	private final VikiValueAwaiter<GwtUI> gwtUIVikiValueAwaiter = new VikiValueAwaiter<>("Registrator ui awaiter");
	/**
	 * Holds the listener from setUiReadyListener until fireUIReady consumes it.
	 */
	private final VikiValueAwaiter<UIReadyListener> uiReadyListenerAwaiter = new VikiValueAwaiter<>("Registrator ui Listener Awaiter");
	private final BusFactory busFactory = new BusFactory();
	
	
	@Override
	public void onUIManagerReady(Consumer<GwtUIManager> onReady) {
		// The blocking getter is passed as a supplier, so the wait for the UI happens inside
		// CoreExecutor and not on the caller's thread.
		CoreExecutor.acceptAsync(onReady, this::getUIManagerSync, getClass(), "OnManagerReady");		
	}

	@Override
	public void onUIClientReady(Consumer<GwtUIClient> onReady) {
		CoreExecutor.acceptAsync(onReady, this::getUIClientSync, getClass(), "OnClientReady");
	}

	private GwtUIClient getUIClientSync() {
		// The same GwtUI object is served both as a client here and as a manager in
		// getUIManagerSync.
		return getUISync();
	}

	@Override
	public GwtUIManager getUIManagerSync() {
		return getUISync();
	}
	
	private GwtUI getUISync() {
		return gwtUIVikiValueAwaiter.waitFor();
	}

		
	public static RegistratorManager getManagerInstance() {
		return instance;
	}
	
	public static RegistratorClient getClientInstance() {
		return instance;
	}
	
	public static RegistratorImpl getInstance() {
		return instance;
	}

	public void setUiReadyListener(UIReadyListener listener) {
		uiReadyListenerAwaiter.set(listener);
		log.info("UIReadyListener added to event bus");
	}
	
	/**
	 * The UI is fetched with waitFor inside the callback, that is, when the listener becomes
	 * available, not at the moment fireUIReady is called.
	 */
	public synchronized void fireUIReady() {
		uiReadyListenerAwaiter.asyncAwait(c -> c.onUIReady(gwtUIVikiValueAwaiter.waitFor()));		
	}

	@Override
	public void registerUi(GwtUI ui) {
		gwtUIVikiValueAwaiter.set(ui);
		log.debug("UI registered success");
	}
	
	@Override
	public ToUIEventBus getToUIEventBus(){
		return busFactory.getToUIEventBus();
	}	

}
