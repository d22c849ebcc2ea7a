package ru.vallera.viki.gwt.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.SerializableThrowable;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.vallera.viki.gwt.core.client.dialogs.base.DialogEventBus;
import ru.vallera.viki.gwt.core.client.js.BarcodeInterop;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.MortuaryIsFillTask;
import ru.vallera.viki.gwt.core.client.transfer.Event;
import ru.vallera.viki.gwt.core.client.transfer.TransferSettingsEvent;
import ru.vallera.viki.gwt.server.rpc.Server;

/**
 * Основной класс Vici клиента, отвечающий за запуск процедуры загрузки страницы
 */
public class MaterialViki implements EntryPoint {
    private static final Logger log = Logger.getLogger( "MaterialViki" );
    private VikiScreen screen;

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
        // The widgets that draw the server's tasks listen on the DialogEventBus from here on.
        screen = new VikiScreen();
        // A burst of key presses (a keyboard-wedge scanner or card reader) goes to the server as one
        // sequence.
        new BarcodeInterop(Server.Core.I::keySequence);
        // The page registers for the server's events (this tells the server the UI is ready) and
        // then polls for them; each event goes to the views as its GWT event.
        Server.EventTransfer.I.registerClient(new AsyncCallback<TransferSettingsEvent>() {
            @Override
            public void onSuccess(TransferSettingsEvent settings) {
                poll(settings.getClientId());
            }

            @Override
            public void onFailure(Throwable caught) {
                log.log(Level.SEVERE, "Unable to register for events", caught);
            }
        });
    }

    private void poll(int clientId) {
        Server.EventTransfer.I.poll(clientId, new AsyncCallback<List<Event>>() {
            @Override
            public void onSuccess(List<Event> events) {
                // The next poll goes out first, so a view that fails on an event does not stop the
                // page from getting the later ones.
                poll(clientId);
                for (Event event : events) {
                    // A changed server property goes to the widgets bound to it; gone entities
                    // drop theirs.
                    if (event instanceof VikiClientProperty) {
                        PropertyRegistrator.fireEvent((VikiClientProperty<?>) event);
                        continue;
                    }
                    if (event instanceof MortuaryIsFillTask) {
                        PropertyRegistrator.bore((MortuaryIsFillTask) event);
                        continue;
                    }
                    GwtEvent<?> gwtEvent = event.createGwtEvent();
                    if (gwtEvent != null) {
                        DialogEventBus.getInstance().getEventBus().fireEvent(gwtEvent);
                    } else {
                        screen.onEvent(event);
                    }
                }
            }

            @Override
            public void onFailure(Throwable caught) {
                log.log(Level.WARNING, "Event poll failed", caught);
                new Timer() {
                    @Override
                    public void run() {
                        poll(clientId);
                    }
                }.schedule(1000);
            }
        });
    }
}
