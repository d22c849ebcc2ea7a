/*
 * Drives initialization of the ESM module and reports whether it is ready. Readiness means the KKT
 * serial returned by the ESM API through ESMServerHelper matches the fiscal printer's factory
 * number, with leading zeros stripped from both; the printer itself arrives later through a
 * VikiBundleManager callback. initEsmFrom runs the setup steps in a fixed order from the chosen
 * step, reporting progress to an InitState consumer. It finishes with a wait until the serials
 * match and the caller's checker accepts a test mark code.
 */
package ru.cynelin.start.server.esm.service;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.server.esm.ESMServerHelper;
import ru.cynelin.start.server.esm.ESMServerMapper;
import ru.cynelin.start.server.esm.ESMService;
import ru.cynelin.start.server.esm.domain.DkktInfo;
import ru.cynelin.start.server.esm.domain.InitState;
import ru.cynelin.start.server.esm.domain.Step;
import ru.cynelin.start.server.esm.domain.TspiotInfoRequest;
import ru.cynelin.start.server.esm.domain.TspiotInfoResponse;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.utils.concurrent.ThreadUtils;

public abstract class ESMServiceAbstract implements ESMService {

    private static final Logger log = LoggerFactory.getLogger(ESMServiceAbstract.class);

    /**
     * Mark code handed to the caller's checker in checkInitialized; the module counts as ready
     * only once that call completes without throwing.
     */
    private static final String CHECK_MARK_CODE = "0104670540176099215'W9Um\u001D93dGVz";

    /**
     * Set asynchronously by the callback in the constructor, so it may still be null when
     * isInitialized first runs; the exception that follows is caught there and reported as not
     * initialized.
     */
    private FiscalPrinter fiscalPrinter;
    final ESMServiceHelper esmServiceHelper;
    private final ESMServerHelper esmServerHelper;
    final CommandLine commandLine;

    DkktInfo dkktInfo;

    ESMServiceAbstract(CommandLine commandLine) {
        this.commandLine = commandLine;
        esmServiceHelper = new ESMServiceHelper(new ESMServiceMapper());
        esmServerHelper = new ESMServerHelper(new ESMServerMapper());
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fp -> fiscalPrinter = fp);
    }

    /**
     * Проверяет, проинициализирована ли ЭСМ
     * Способ проверки - сравнить c/n фискального принтера c серийным номером ККТ, который возвращает API ЭСМ
     */
    public boolean isInitialized() {
        try {
            // Stripping zeros lets a printer number 000123 match an API serial 123.
            String fpSerial = StringUtils.stripStart(fiscalPrinter.getInfo().getFactoryNumber(), "0");
            String currentTspiotSerial = getTspiotSerial();
            return StringUtils.equals(fpSerial, currentTspiotSerial);
        } catch (Exception e) {
            log.warn("ESM isInitialized: failed to check initialization", e);
            return false;
        }
    }

    @Override
    public boolean isEsmApiAvailable() {
        try {
            // Only whether the call throws matters; the returned serial is ignored.
            getTspiotSerial();
            return true;
        } catch (Exception e) {
            log.debug("ESM API is not available yet. Message is '{}'", e.getMessage());
            return false;
        }
    }

    @Nullable
    private String getTspiotSerial() {
        return StringUtils.stripStart(esmServerHelper.getRequestForObject(new TspiotInfoRequest()).getKktSerial(), "0");
    }

    @Override
    public void startEsmBinary() {
    }

    @Override
    public boolean initEsmFrom(Step step, Consumer<InitState> consumer, Consumer<String> checker) {
        // Cases have no break, so starting at GET_INFO runs every step down to the final check,
        // while APPLY_SETTINGS_ESM runs only that step; any step returning false ends the method
        // with false and skips the check.
        switch (step) {
            case GET_INFO:
                if (!getDkktInfo(0, consumer))
                    return false;
            case CREATE_SERVICE:
                if (!createAndStartEsmService(0, consumer))
                    return false;
            case REGISTER_SERVICE:
                if (!registerEsm(0, consumer))
                    return false;
            case APPLY_SETTINGS_LM:
                if (!applyLmSettings(0, consumer))
                    return false;
            case APPLY_SETTINGS_ESM:
                if (!applyEsmSettings(0, consumer))
                    return false;
            case CHECK_INITIALIZED:
                break;
            default:
                return false;

        }
        return checkInitialized(consumer, checker);
    }

    private boolean checkInitialized(Consumer<InitState> consumer, Consumer<String> checker) {
        consumer.accept(InitState.executing(Step.CHECK_INITIALIZED, "Проверка состояния"));

        AtomicBoolean initialized = new AtomicBoolean();
        AtomicBoolean ready = new AtomicBoolean();

        ThreadUtils.waitWhile(() -> {
            // Once the serials have matched, initialized stays true, so later rounds skip the API
            // comparison and only retry the checker.
            if (initialized.get() || isInitialized()) {
                initialized.set(true);
                try {
                    // Попытка снять КОД ТОВАРА для проверки работоспособности ЭСМ
                    checker.accept(CHECK_MARK_CODE);
                    ready.set(true);
                } catch (Exception e) {
                    // A failing checker clears ready, so this round returns false.
                    ready.set(false);
                }
            }
            return ready.get();
        }, Duration.ofSeconds(1), Duration.ofMinutes(1));

        // After waitWhile returns, the result depends on the ready flag alone.
        if (!ready.get()) {
            consumer.accept(InitState.fail(Step.CHECK_INITIALIZED, "Модуль не готов. Повторите сценарий инициализации"));
            return false;
        }

        consumer.accept(InitState.complete(Step.CHECK_INITIALIZED));

        log.info("Инициализация выполнена");
        return true;
    }

}
