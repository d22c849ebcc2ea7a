/*
 * Entry point that only installs a page-wide handler for uncaught exceptions; the debug entry
 * point inherits it unchanged.
 */
package ru.vallera.viki.gwt.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.SerializableThrowable;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Основной класс Vici клиента, отвечающий за запуск процедуры загрузки страницы
 */
public class MaterialVikiBase implements EntryPoint {
    private static final Logger log = Logger.getLogger("MaterialVikiBase");

    /**
     * Процедура загрузки страницы
     */
    @Override
    public void onModuleLoad() {
        GWT.setUncaughtExceptionHandler(e -> {
            // Each error is wrapped as a SerializableThrowable, then sent both to the GWT
            // development log and, at SEVERE, to the java.util.logging logger.
            SerializableThrowable serializableCause = SerializableThrowable.fromThrowable(e);
            GWT.log("Uncaught error", serializableCause);
            log.log( Level.SEVERE, "Uncaught error", serializableCause);
        });
    }
}
