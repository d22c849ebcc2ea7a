package ru.cynelin.start.server.esm;

import java.util.function.Consumer;

import ru.cynelin.start.server.esm.domain.InitState;
import ru.cynelin.start.server.esm.domain.Step;
import ru.cynelin.start.services.comproxy.ServiceState;

/**
 * Starts, stops and initialises the ESM control module of this OS.
 */
public interface ESMService {

    boolean isESMExists();

    ServiceState getStatusEsmController();

    void startEsmBinary();

    void startEsmService();

    void stopEsmService();

    boolean isEsmApiAvailable();

    boolean isInitialized();

    /**
     * Runs the initialisation from the step on; checker tries a mark code at the end.
     */
    boolean initEsmFrom(Step step, Consumer<InitState> consumer, Consumer<String> checker);

    boolean getDkktInfo(int repeat, Consumer<InitState> listener);

    boolean createAndStartEsmService(int repeat, Consumer<InitState> listener);

    boolean registerEsm(int repeat, Consumer<InitState> listener);

    boolean applyLmSettings(int repeat, Consumer<InitState> listener);

    boolean applyEsmSettings(int repeat, Consumer<InitState> listener);

    /**
     * Hands the changed local module settings to the ESM; only where the ESM can be configured.
     */
    default void changeLmSettings(int repeat) {
        throw new UnsupportedOperationException("Изменение настроек ЛМ ЧЗ в ЕСМ не поддерживается");
    }
}
