/*
 * Windows implementation of the ESM service operations: it locates, queries, starts and stops a
 * Windows service matched by a name pattern through WindowsDaemonUtils, using the inherited
 * commandLine. The initialization steps (create and start, get info, register, apply settings) do
 * work only in develop mode. There each one reports executing and complete states to the listener
 * with 3-second pauses and fills the shared dkktInfo field with placeholder values. Outside
 * develop mode each step returns false. Register and both apply steps create dkktInfo when it is
 * still null, so they do not depend on getDkktInfo having run first.
 */
package ru.cynelin.start.server.esm.service;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.server.esm.domain.DkktInfo;
import ru.cynelin.start.server.esm.domain.InitState;
import ru.cynelin.start.server.esm.domain.Step;
import ru.cynelin.start.services.WindowsDaemonUtils;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class ESMServiceWindows extends ESMServiceAbstract {

    private static final Logger log = LoggerFactory.getLogger(ESMServiceWindows.class);
    /**
     * Passed as the service name to every WindowsDaemonUtils call in this class, with the trailing
     * % handed through unchanged.
     */
    private static final String WIN_ESM_SERVICE_NAME = "esm-cm-%";
    private static final String WIN_ESM_SERVICE_EXE = "controlmodule.exe";

    public ESMServiceWindows(CommandLine commandLine) {
        super(commandLine);
    }


    @Override
    public boolean isESMExists() {
        // A null folder from getServicePath becomes an empty Optional and yields false; true comes
        // only when controlmodule.exe actually exists in the resolved folder.
        return Optional.ofNullable(WindowsDaemonUtils.getServicePath(commandLine, WIN_ESM_SERVICE_NAME, WIN_ESM_SERVICE_EXE))
                .map(folder -> folder.resolve(WIN_ESM_SERVICE_EXE))
                .map(path -> Files.exists(path))
                .orElse(false);
    }

    @Override
    public boolean isInitialized() {
        // In develop mode the base-class check is skipped entirely, so initialization always
        // counts as done.
        if (DebugUtils.isDevelopMode()) {
            return true;
        }
        return super.isInitialized();
    }

    public void uninstallESM() {
        log.info("ESM service is disabled on this system.");
    }

    @Override
    public ServiceState getStatusEsmController() {
        // Any exception, whether from getState or from getServiceState on its result, is logged
        // and mapped to UNKNOWN, so callers never see the failure and isEsmBinaryRunning reads it
        // as not running.
        try {
            final ServiceState state = WindowsDaemonUtils.getState(commandLine, WIN_ESM_SERVICE_NAME).getServiceState();
            log.debug("ESM status (Windows): state={}", state);
            return state;
        } catch (Exception e) {
            log.warn("Failed to check ESM controller state. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
            return ServiceState.UNKNOWN;
        }
    }

    public boolean isEsmBinaryRunning() {
        return getStatusEsmController() == ServiceState.RUNNING;
    }

    @Override
    public void startEsmService() {
        WindowsDaemonUtils.start(commandLine, WIN_ESM_SERVICE_NAME);
    }

    /**
     * Issues the same stop call as stopEsmService.
     */
    public void stopEsmBinary() {
        WindowsDaemonUtils.stop(commandLine, WIN_ESM_SERVICE_NAME, WIN_ESM_SERVICE_EXE);
    }

    @Override
    public void stopEsmService() {
        WindowsDaemonUtils.stop(commandLine, WIN_ESM_SERVICE_NAME, WIN_ESM_SERVICE_EXE);
    }

    @Override
    public boolean createAndStartEsmService(int repeat, Consumer<InitState> listener) {
        // Sends two executing messages, for creating and then starting the service, followed by
        // complete, taking about 6 seconds; outside develop mode it returns false without
        // notifying the listener.
        if (DebugUtils.isDevelopMode()) {
            listener.accept(InitState.executing(Step.CREATE_SERVICE, "Создание службы"));
            ThreadUtils.sleep(Duration.ofSeconds(3));
            listener.accept(InitState.executing(Step.CREATE_SERVICE, "Запуск службы"));
            ThreadUtils.sleep(Duration.ofSeconds(3));
            listener.accept(InitState.complete(Step.CREATE_SERVICE));
            return true;
        }
        return false;
    }

    /**
     * Sets only the KKT serial; every other field keeps whatever default DkktInfo gives it.
     */
    private DkktInfo buildMockDkktInfo() {
        DkktInfo mock = new DkktInfo();
        mock.setKktSerial("DEBUG_SERIAL");
        return mock;
    }

    @Override
    public boolean getDkktInfo(int repeat, Consumer<InitState> listener) {
        if (DebugUtils.isDevelopMode()) {
            listener.accept(InitState.executing(Step.GET_INFO, "Получение информации"));
            // Always replaces any dkktInfo already present, discarding values that register may
            // have filled in.
            dkktInfo = buildMockDkktInfo();
            ThreadUtils.sleep(Duration.ofSeconds(3));
            listener.accept(InitState.complete(Step.GET_INFO));
            return true;
        }
        return false;
    }

    @Override
    public boolean registerEsm(int repeat, Consumer<InitState> listener) {
        if (DebugUtils.isDevelopMode()) {
            listener.accept(InitState.executing(Step.REGISTER_SERVICE, "Регистрация сервиса"));
            // Covers the case where getDkktInfo was skipped; the FN serial and INN below are set
            // only when blank, so non-blank values already present are kept.
            if (dkktInfo == null) {
                dkktInfo = buildMockDkktInfo();
            }
            if (StringUtils.isBlank(dkktInfo.getFnSerial())) {
                dkktInfo.setFnSerial("DEBUG_FN");
            }
            if (StringUtils.isBlank(dkktInfo.getKktInn())) {
                dkktInfo.setKktInn("0000000000");
            }
            ThreadUtils.sleep(Duration.ofSeconds(3));
            listener.accept(InitState.complete(Step.REGISTER_SERVICE));
            return true;
        }
        return false;
    }

    @Override
    public boolean applyLmSettings(int repeat, Consumer<InitState> listener) {
        if (DebugUtils.isDevelopMode()) {
            listener.accept(InitState.executing(Step.APPLY_SETTINGS_LM, "Применение настроек"));
            // Same null guard as in registerEsm, so the field is non-null after this step.
            if (dkktInfo == null) {
                dkktInfo = buildMockDkktInfo();
            }
            ThreadUtils.sleep(Duration.ofSeconds(3));
            listener.accept(InitState.complete(Step.APPLY_SETTINGS_LM));
            return true;
        }
        return false;
    }

    @Override
    public boolean applyEsmSettings(int repeat, Consumer<InitState> listener) {
        if (DebugUtils.isDevelopMode()) {
            listener.accept(InitState.executing(Step.APPLY_SETTINGS_ESM, "Применение настроек"));
            // Same guard again; this step changes nothing in dkktInfo beyond creating it.
            if (dkktInfo == null) {
                dkktInfo = buildMockDkktInfo();
            }
            ThreadUtils.sleep(Duration.ofSeconds(3));
            listener.accept(InitState.complete(Step.APPLY_SETTINGS_ESM));
            return true;
        }
        return false;
    }

}
