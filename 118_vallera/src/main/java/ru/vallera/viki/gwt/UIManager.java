/*
 * Hands out the GwtUIManager once eventCashLoad has delivered it. eventCashLoad stores the manager
 * in the singleton and releases a shared lock, and getUISync waits on that lock. onUIReady and
 * onUIReadyManager run their callbacks on CoreExecutor after that wait.
 */
package ru.vallera.viki.gwt;

import java.util.function.Consumer;
import java.util.function.Function;

import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.VikiLocker;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.Manager;

/**
 * Класс для получения актуального UIManager (все новое - при загрузке кассы)
 *
 */
public class UIManager implements UILoadListener{

	private  static final UIManager instance = new UIManager();

	private GwtUIManager newUI;
	private VikiLocker lock = new VikiLocker();

	public static UIManager getInstance() {
		return instance;
	}

	public static <T extends Manager> void onUIReadyManager(Function<GwtUIManager, T> ui, Consumer<T> manager){
		CoreExecutor.runAsync(() -> manager.accept(ui.apply(getUISync())), UIManager.class);
	}

	public static void onUIReady(Consumer<GwtUIManager> ui){
		CoreExecutor.runAsync(() -> ui.accept(getUISync()), UIManager.class);
	}

	@Override
	public void eventCashLoad(GwtUIManager gui) {
		// The manager is stored before countDown, so a caller released from the wait reads the new
		// manager rather than null.
		newUI = gui;
		lock.countDown();
	}

	public static GwtUIManager getUISync(){
		instance.lock.await();
		return instance.newUI;
	}

}
