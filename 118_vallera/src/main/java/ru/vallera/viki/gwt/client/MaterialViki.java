package ru.vallera.viki.gwt.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.SerializableThrowable;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Основной класс Vici клиента, отвечающий за запуск процедуры загрузки страницы
 */
public class MaterialViki implements EntryPoint {
    private static final Logger log = Logger.getLogger( "MaterialViki" );

    /**
     * Процедура загрузки страницы
     */
    @Override
    public void onModuleLoad() {
        // Only installs the handler for exceptions nothing else caught; every such error goes to
        // both GWT.log and the "MaterialViki" logger at SEVERE.
        GWT.setUncaughtExceptionHandler(e -> {
            // SerializableThrowable keeps the exception's type name and stack trace in a form both
            // loggers can carry.
            SerializableThrowable serializableCause = SerializableThrowable.fromThrowable(e);
            GWT.log("Uncaught error", serializableCause);
            log.log( Level.SEVERE, "Uncaught error", serializableCause );
        });
    }
}
