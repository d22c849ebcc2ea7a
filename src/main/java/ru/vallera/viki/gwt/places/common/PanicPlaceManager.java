package ru.vallera.viki.gwt.places.common;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.places.DefaultPlaceManager;

/**
 * The screen shown on an unrecoverable error.
 */
public interface PanicPlaceManager extends DefaultPlaceManager {

	/**
	 * What handles an error the browser reports.
	 */
	void setPanicExecutor(Consumer<Throwable> panicExecutor);

	void showPanic(SimpleDialogEntity entity);
}
