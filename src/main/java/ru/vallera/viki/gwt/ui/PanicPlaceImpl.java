/*
 * Shows the panic dialog and passes browser errors on. showPanic gives the dialog entity to the
 * grave digger, whose callback stores the resulting task and then shows the place, and getTask
 * reads that stored task back. firePanic hands each error to the executor that setPanicExecutor
 * stored.
 */
package ru.vallera.viki.gwt.ui;

import java.util.function.Consumer;

import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.tasks.ShowSimpleDialogTask;
import ru.vallera.viki.gwt.entities.GraveDigger;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.places.common.PanicPlace;

/**
 * The panic screen: shows the error dialog the program gives; errors of the browser code go to
 * the panic executor.
 */
class PanicPlaceImpl implements PanicPlace {

	private final GraveDigger graveDigger = new GraveDigger();
	private final VikiValueAwaiter<ShowSimpleDialogTask> task = new VikiValueAwaiter<>("PanicTask");
	private final VikiValueAwaiter<Consumer<Throwable>> panicExecutor = new VikiValueAwaiter<>("PanicExecutor");

	@Override
	public String getPlaceName() {
		return "panic";
	}

	@Override
	public void setPanicExecutor(Consumer<Throwable> panicExecutor) {
		this.panicExecutor.set(panicExecutor);
	}

	@Override
	public void showPanic(SimpleDialogEntity entity) {
		graveDigger.entityBorned(entity, t -> {
			task.set(t);
			show();
		});
	}

	@Override
	public ShowSimpleDialogTask getTask() {
		// Returns the task that the showPanic callback stored.
		return task.waitFor();
	}

	@Override
	public void firePanic(Throwable error) {
		panicExecutor.waitFor().accept(error);
	}
}
