/*
 * Plays the browser's part for settings scenarios in tests. Mocked DialogManager and
 * SettingsPlaceManager push every page and dialog a scenario shows into blocking queues. The test
 * takes them off with page() or dialog() and acts on them with item(), press() and choose().
 * beans() builds the Spring context the scenarios read, and the constructor installs the mocked UI
 * manager and prepares ScenarioLoader. join() then wires and inits the scenarios before a test
 * runs them.
 */
package ru.vallera.viki.touch.scenarios.settings;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.context.support.GenericApplicationContext;

import ru.vallera.viki.core.ScenarioLoader;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.dependencies.ApplicationBaseContextProvider;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dialogs.simple.BooleanSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.tasks.ShowSelectBoxTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.HeaderManager;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;

/**
 * The screen side of the settings pages in tests: the UI managers are mocks that keep what the
 * scenarios show, and the test clicks on it as the browser does (in its own thread, since a click
 * may run a scenario that waits for the next click).
 */
final class SettingsUi {
	/**
	 * Filled by whichever thread shows something and drained by the test thread; both are
	 * unbounded, so showing never blocks.
	 */
	final BlockingQueue<SettingsPageEntity> pages = new LinkedBlockingQueue<>();
	final BlockingQueue<Entity<?, ?, ?>> dialogs = new LinkedBlockingQueue<>();
	final DialogManager dialogManager = mock(DialogManager.class);
	final SettingsPlaceManager settingsManager = mock(SettingsPlaceManager.class);
	/** The other UI managers (status, header, ...) the scenarios' @UI fields name: mocks. */
	final Map<Class<?>, Object> otherUi = new HashMap<>();

	@SuppressWarnings("rawtypes")
	SettingsUi() throws Exception {
		// showSettingPage, showDialog and showSelectBox only enqueue their argument; every other
		// call on these mocks does nothing.
		doAnswer(inv -> pages.add(inv.getArgument(0))).when(settingsManager).showSettingPage(any());
		doAnswer(inv -> dialogs.add(inv.getArgument(0))).when(dialogManager).showDialog(any());
		doAnswer(inv -> dialogs.add(inv.getArgument(0))).when(dialogManager).showSelectBox(any());
		GwtUIManager ui = mock(GwtUIManager.class);
		when(ui.getDialogManager()).thenReturn(dialogManager);
		when(ui.getSettingsPlaceManager()).thenReturn(settingsManager);
		when(ui.getHeaderManager()).thenReturn(mock(HeaderManager.class));
		// Registers the mocked GwtUIManager, with its dialog, settings place and header managers,
		// on the global UIManager instance.
		UIManager.getInstance().eventCashLoad(ui);

		Field instance = ScenarioLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field scenarios = ScenarioLoader.class.getDeclaredField("scenarios");
		scenarios.setAccessible(true);
		// The loader's scenarios future is set to an empty map only while it is null, so
		// ScenarioLoader.getScenarios() in join() has a map; a map left by an earlier test is kept
		// and added to.
		if (scenarios.get(instance.get(null)) == null) {
			scenarios.set(instance.get(null), CompletableFuture.completedFuture(new HashMap<Class, Scenario>()));
		}
	}

	/** The beans the scenarios take from the program's context. */
	static void beans(Map<Class<?>, Object> beans) {
		// Each call builds a new context holding ApplicationBaseContextProvider plus exactly the
		// given beans, then refreshes it.
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(ApplicationBaseContextProvider.class);
		beans.forEach((type, bean) -> register(context, type, bean));
		context.refresh();
	}

	@SuppressWarnings("unchecked")
	private static <T> void register(GenericApplicationContext context, Class<T> type, Object bean) {
		// The generic helper binds the map's Class<?> key to T so registerBean accepts the
		// supplier; the supplier returns the same instance every time.
		context.registerBean(type, () -> (T) bean);
	}

	/** Joins the scenarios as ScenarioLoader does (@Use, then @UI fields), then inits them. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	void join(Scenario... list) throws Exception {
		// Keyed by each scenario's interface: a scenario without one is never offered to @Use
		// fields, and of two with the same interface the later one wins.
		Map<Class, Scenario> byInterface = new HashMap<>();
		for (Scenario s : list) {
			Scenario.getScenarioInterface(s.getClass()).ifPresent(i -> byInterface.put((Class) i, s));
		}
		ScenarioLoader.getScenarios().putAll(byInterface);
		for (Scenario s : list) {
			for (Field f : s.getClass().getDeclaredFields()) {
				f.setAccessible(true);
				if (f.isAnnotationPresent(Use.class)) {
					// @Use is looked for only among the concrete class's own fields; a @Use type
					// that is not among the joined scenarios is set to null.
					f.set(s, byInterface.get(f.getType()));
				}
			}
			// @UI fields of the super classes too, as GwtUIImpl.injectUIHere fills them
			for (Class<?> type = s.getClass(); type != Object.class; type = type.getSuperclass()) {
				for (Field f : type.getDeclaredFields()) {
					if (f.isAnnotationPresent(UI.class)) {
						f.setAccessible(true);
						// DialogManager and SettingsPlaceManager fields get the shared mocks; any
						// other @UI type gets one mock per type, shared by all scenarios of this
						// SettingsUi.
						f.set(s, f.getType() == DialogManager.class ? dialogManager : f.getType() == SettingsPlaceManager.class
								? settingsManager : otherUi.computeIfAbsent(f.getType(), org.mockito.Mockito::mock));
					}
				}
			}
			// A scenario is inited right after its own fields are set, so scenarios later in the
			// list are not yet inited when it runs init.
			s.init();
		}
	}

	static Future<?> inUiThread(Runnable click) {
		// Runs on the common ForkJoinPool; a failure inside the click comes out of get() wrapped
		// in an ExecutionException.
		return CompletableFuture.runAsync(click);
	}

	static <T> Future<T> inUiThread(Supplier<T> run) {
		return CompletableFuture.supplyAsync(run);
	}

	/** The next page shown that holds an item with this title. */
	SettingsPageEntity page(String title) throws InterruptedException {
		while (true) {
			// Pages without the title are taken off the queue and dropped; each wait is up to 10
			// s, so the call fails only after 10 s with no new page.
			SettingsPageEntity page = pages.poll(10, TimeUnit.SECONDS);
			if (page == null) {
				throw new AssertionError("No page with " + title);
			}
			if (find(page.getItems(), title) != null) {
				return page;
			}
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends BaseSettingsItem> T item(SettingsPageEntity page, String title) {
		// Returns null when no item has the title; the cast is unchecked, so a wrong type fails
		// only where the result is assigned.
		return (T) find(page.getItems(), title);
	}

	/**
	 * Searches depth-first through SettingsGroupItem children and returns the first item whose
	 * title text equals title; a group whose own title matches is returned before its children are
	 * searched.
	 */
	private static BaseSettingsItem find(Collection<BaseSettingsItem> items, String title) {
		for (BaseSettingsItem item : items) {
			if (title.equals(item.getTitleText())) {
				return item;
			}
			if (item instanceof SettingsGroupItem) {
				BaseSettingsItem inner = find(((SettingsGroupItem) item).getItems(), title);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	<T extends Entity<?, ?, ?>> T dialog(Class<T> type) throws InterruptedException {
		Predicate<Entity<?, ?, ?>> wanted = type::isInstance;
		while (true) {
			// Same scheme as page(): dialogs of other types are discarded until one of the wanted
			// type arrives, or 10 s pass with no dialog at all.
			Entity<?, ?, ?> dialog = dialogs.poll(10, TimeUnit.SECONDS);
			if (dialog == null) {
				throw new AssertionError("No " + type.getSimpleName());
			}
			if (wanted.test(dialog)) {
				return (T) dialog;
			}
		}
	}

	/** Presses the line of a list box. */
	static void press(ListBoxEntity list, String caption) {
		// The captions are gathered only for the failure message; the first line with a matching
		// caption is executed and the rest are not looked at.
		List<String> captions = new ArrayList<>();
		for (DialogServerAction action : list.getItems()) {
			captions.add(action.getInfo().getText());
			if (caption.equals(action.getInfo().getText())) {
				action.execute();
				return;
			}
		}
		throw new AssertionError(caption + " not in " + captions);
	}

	/** Marks the line of a select box as the browser does and presses its confirm button. */
	static void choose(SelectBoxEntity<?> box, String title) {
		ShowSelectBoxTask task = box.getTask();
		for (BaseSettingsAction action : task.getActions()) {
			if (title.equals(action.getTitle().getValue())) {
				// Marks the matched line's selected property true through the box's shadow, as a
				// client change arrives, then fires the confirm action by its id. The matched
				// action must be a BooleanSettingsAction.
				box.getShadow().onPropertyChange(((BooleanSettingsAction) action).getSelected().getId(), true);
				box.onAction(task.getConfirmAction().getActionId());
				return;
			}
		}
		throw new AssertionError(title + " not offered");
	}
}
