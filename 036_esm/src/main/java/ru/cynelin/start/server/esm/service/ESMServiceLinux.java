/*
 * Controls the ESM control module on Linux and runs its setup steps. Whether it is installed is
 * judged by the control-module binary on disk. The service and the binary are each judged running
 * by matching lines of `ps aux`. The service is driven through an esm-cm-<digits> script under
 * /etc/init.d, and the binary through the `cash esm` commands. The setup steps go through
 * esmServiceHelper and report progress to the listener as InitState events. getDkktInfo (or
 * changeLmSettings) fills the inherited dkktInfo field, and registerEsm, applyLmSettings and
 * applyEsmSettings fail with "KKT unavailable" until it is set.
 */
package ru.cynelin.start.server.esm.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.utils.FilesUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.server.exceptions.EsmServiceException;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.server.esm.domain.DkktInfo;
import ru.cynelin.start.server.esm.domain.DkktListRequest;
import ru.cynelin.start.server.esm.domain.DkktListResponse;
import ru.cynelin.start.server.esm.domain.EsmSettingsRequest;
import ru.cynelin.start.server.esm.domain.InitState;
import ru.cynelin.start.server.esm.domain.LmSettingsRequest;
import ru.cynelin.start.server.esm.domain.Step;
import ru.cynelin.start.server.esm.domain.TspiotCreateRequest;
import ru.cynelin.start.server.esm.domain.TspiotRegisterRequest;
import ru.cynelin.start.server.esm.domain.TspiotStartRequest;
import ru.cynelin.start.server.esm.domain.TspiotStateResponse;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class ESMServiceLinux extends ESMServiceAbstract {

  private static final Logger log = LoggerFactory.getLogger(ESMServiceLinux.class);

  private static final String ESM_CONTROLLER = "cash esm";
  private static final String START_COMMAND = "cash esm start";
  private static final String STOP_COMMAND = "cash esm stop";
  /**
   * String.matches must match the whole `ps aux` line. The leading `.*\s+` absorbs the user and
   * pid columns, and the binary path must be followed by a numeric --id and a numeric --port.
   */
  private static final String SEARCH_SERVICE_REGEXP = ".*\\s+/opt/esp/esm/bin/controlmodule\\s+--id\\s+(\\d+)\\s+--port\\s+(\\d+).*";

  /**
   * Used twice: its existence means ESM is installed, and its text as a substring of a `ps aux`
   * line means the binary is running.
   */
  private final Path BINARY_CM_PATH = Paths.get("/opt/esp/esm/bin/controlmodule");
  private final Path ESM_CONFIG_DIR = Paths.get("/etc/esp/esm/um");
  // 1010 - сервис esm-cm-*** уже зарегистрирован
  private static final int SERVICE_ALREADY_EXISTS_ERROR_CODE = 1010;

  public ESMServiceLinux(CommandLine commandLine) {
    super(commandLine);
  }

  @Override
  public boolean isESMExists() {
    return Files.exists(BINARY_CM_PATH);
  }

  /**
   * Stricter than isEsmBinaryRunning because the --id and --port arguments must be present. If
   * `ps` itself fails, the service is reported as not running.
   */
  private boolean isRunningService() {
    try {
      return commandLine.execCommand("ps aux").stream()
          .anyMatch(line -> line.matches(SEARCH_SERVICE_REGEXP));
    } catch (CommandLineException e) {
      return false;
    }
  }

  // Ищет исполняемый init.d-скрипт службы esm-cm-<id>
  private Path getESMServicePath() {
    // Files.walk has no depth limit, so subdirectories of /etc/init.d are searched too. With
    // several matching scripts, walk order decides which is used. No match and an IOException both
    // give null, which callers read as "not installed".
    try (Stream<Path> path = Files.walk(Paths.get("/etc/init.d"))) {
      return path
          .filter(file -> file.getFileName().toString().matches("esm-cm-\\d+"))
          .filter(Files::isExecutable)
          .findFirst()
          .orElse(null);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * The service is stopped before its script is deleted, since stopping needs that script. Any
   * exception is only logged, so a partial uninstall is not reported to the caller.
   */
  public void uninstallESM() {
    try {
      stopEsmService();
      Optional.ofNullable(getESMServicePath()).ifPresent(FilesUtils::deleteFile);
      FilesUtils.deleteDirectory(ESM_CONFIG_DIR);
    } catch(Exception e) {
      log.warn("Service ESM uninstall process has exception {}", e.getMessage());
    }
  }

  @Override
  public ServiceState getStatusEsmController() {
    try {
      // A missing script gives NOT_INSTALLED even if a control-module process is still running.
      if (getESMServicePath() == null) {
        return ServiceState.NOT_INSTALLED;
      } else if (isRunningService()) {
        log.info("ESM controller is RUNNING");
        return ServiceState.RUNNING;
      } else {
        log.info("ESM controller is STOPPED");
        return ServiceState.STOPPED;
      }
    } catch (Exception e) {
      log.warn("Failed to check ESM controller state. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
      return ServiceState.UNKNOWN;
    }
  }

  private void runEsmServiceCommand(String command) {
    try {
      Path servicePath = getESMServicePath();
      if (servicePath == null) {
        log.warn("Can't {} ESM service: service path is null", command);
        return;
      }
      log.info("Executing ESM service command '{}' script: {}", command, servicePath);
      // The action is passed as an argument to the script, e.g. `<script path> start`. Failures
      // are logged, not thrown.
      commandLine.execCommand(servicePath + " " + command);
    } catch (Exception e) {
      log.error("Failed to {} ESM service", command, e);
    }
  }

  /**
   * Returns at once if the binary already runs. A failed start command is ignored when the binary
   * turns out to be running anyway. The result is then handed to ThreadUtils.waitWhileAndThrow
   * with a 500 ms step and a 10 s limit. Any failure is rethrown as IllegalStateException.
   */
  @Override
  public void startEsmBinary() {
    try {
      if (isEsmBinaryRunning()) {
        return;
      }
      log.info("Starting ESM ControlModule binary by command '{}'", START_COMMAND);
      try {
        commandLine.execCommand(START_COMMAND);
      } catch (CommandLineException e) {
        if (!isEsmBinaryRunning()) {
          throw e;
        }
        log.warn("Command '{}' failed, but ESM ControlModule binary is running. Ignore command error. Message is '{}'", START_COMMAND, e.getMessage());
      }
      ThreadUtils.waitWhileAndThrow(this::isEsmBinaryRunning, Duration.ofMillis(500), Duration.ofSeconds(10));
      log.info("ESM ControlModule binary started");
    } catch (Exception e) {
      throw new IllegalStateException("Failed to start ESM ControlModule binary", e);
    }
  }

  public void stopEsmBinary() {
    try {
      if (!isEsmBinaryRunning()) {
        return;
      }
      log.info("Stopping ESM ControlModule binary by command '{}'", STOP_COMMAND);
      commandLine.execCommand(STOP_COMMAND);
      // Same polling step and limit as the start path, with the running check negated.
      ThreadUtils.waitWhileAndThrow(() -> !isEsmBinaryRunning(), Duration.ofMillis(500), Duration.ofSeconds(10));
      log.info("ESM ControlModule binary stopped");
    } catch (Exception e) {
      throw new IllegalStateException("Failed to stop ESM ControlModule binary", e);
    }
  }

  public boolean isEsmBinaryRunning() {
    try {
      // Plain substring test, so any process line containing the binary path counts, whatever its
      // arguments. Each call logs the state, so polling logs every 500 ms.
      boolean running = commandLine.execCommand("ps aux").stream()
          .anyMatch(line -> line.contains(BINARY_CM_PATH.toString()));
      log.info("ESM ControlModule binary is {}", running ? "RUNNING" : "STOPPED");
      return running;
    } catch (CommandLineException e) {
      log.warn("Failed to check ESM ControlModule binary state. CommandLineException.Message is '{}'", e.getMessage());
      return false;
    }
  }

  @Override
  public void startEsmService() {
    runEsmServiceCommand("start");
  }

  @Override
  public void stopEsmService() {
    runEsmServiceCommand("stop");
  }

  @Override
  public boolean createAndStartEsmService(int repeat, Consumer<InitState> listener) {
    try {

      String serial = VikiBundleManager.getBeanOptional(FiscalPrinter.class)
          .map(fp -> fp.getInfo().getFactoryNumber())
          .orElseThrow(() -> new Exception("Не получен заводской номер ККТ"));

      listener.accept(InitState.executing(Step.CREATE_SERVICE, "Создание службы"));

      TspiotStateResponse response =
          esmServiceHelper.postRequestForObject(new TspiotCreateRequest(serial));

      if (response == null || StringUtils.isBlank(response.getId())) {
        throw new Exception("ЕСМ вернул пустой ответ при создании сервиса");
      } else if (!"Работает".equalsIgnoreCase(response.getServiceState())) {
        listener.accept(InitState.executing(Step.CREATE_SERVICE, "Запуск службы"));
        esmServiceHelper.postRequestForObject(new TspiotStartRequest(serial));
      }

      listener.accept(InitState.complete(Step.CREATE_SERVICE));
      return true;
    } catch (EsmServiceException e) {
      // Error 1010 means the service is already registered, so the local copy is inspected instead
      // of failing.
      if (e.getErrorCode() == SERVICE_ALREADY_EXISTS_ERROR_CODE) {
        return handleExistingEsmService(repeat, listener);
      }
      // Retryable errors retry while repeat is below 3, pausing 10 s each time. A first call with
      // repeat 0 thus makes at most four attempts.
      if (e.isNeedRepeat() && repeat < 3) {
        ThreadUtils.sleep(Duration.ofSeconds(10));
        return createAndStartEsmService(repeat + 1, listener);
      }
      listener.accept(InitState.fail(Step.CREATE_SERVICE, e.getUserMessage() + ". Повторите сценарий инициализации", e.getErrorCode()));
    } catch (Exception e) {
      listener.accept(InitState.fail(Step.CREATE_SERVICE, e.getMessage() + ". Повторите сценарий инициализации"));
    }

    return false;
  }

  /**
   * RUNNING counts as success, and STOPPED gets one start attempt followed by a recheck. Anything
   * else, including NOT_INSTALLED, UNKNOWN or still stopped, wipes the local service and calls
   * createAndStartEsmService with repeat + 1. The two methods share one counter, so the retry
   * bound still holds.
   */
  private boolean handleExistingEsmService(int repeat, Consumer<InitState> listener) {
    ServiceState state = getStatusEsmController();
    if (state == ServiceState.RUNNING) {
      listener.accept(InitState.complete(Step.CREATE_SERVICE));
      return true;
    } else if (state == ServiceState.STOPPED) {
      startEsmService();
      if (getStatusEsmController() == ServiceState.RUNNING) {
        listener.accept(InitState.complete(Step.CREATE_SERVICE));
        return true;
      }
    }

    if (repeat < 3) {
      log.warn("ESM service exists, but local service is unavailable. Remove service data and repeat creation");
      uninstallESM();
      ThreadUtils.sleep(Duration.ofSeconds(2));
      return createAndStartEsmService(repeat + 1, listener);
    }
    listener.accept(InitState.fail(Step.CREATE_SERVICE, "Не удалось восстановить существующую службу ЕСМ. Повторите сценарий инициализации"));
    return false;
  }

  @Override
  public boolean getDkktInfo(int repeat, Consumer<InitState> listener) {
    try {
      listener.accept(InitState.executing(Step.GET_INFO, "Получение информации"));

      DkktListResponse response = esmServiceHelper.getRequestForObject(new DkktListRequest());

      // Only the first KKT in the list is used. An empty list throws and ends in the generic
      // branch as "KKT not found".
      dkktInfo = response.getKkt().stream().findFirst().orElseThrow(Exception::new);
      if (dkktInfo == null) {
        listener.accept(InitState.fail(Step.GET_INFO, "Доступные ККТ отсутствуют. Проверьте подключение."));
        return false;
      }

      listener.accept(InitState.complete(Step.GET_INFO));
      return true;

    } catch (EsmServiceException e) {
      if (e.isNeedRepeat() && repeat < 3) {
        ThreadUtils.sleep(Duration.ofSeconds(10));
        // The pre-increment passes repeat + 1, the same bound as the other steps.
        return getDkktInfo(++repeat, listener);
      }
      listener.accept(InitState.fail(Step.GET_INFO, "ККТ не найден", e.getErrorCode()));
    } catch (Exception e) {
      listener.accept(InitState.fail(Step.GET_INFO, "ККТ не найден"));
    }

    return false;
  }

  @Override
  public boolean registerEsm(int repeat, Consumer<InitState> listener) {
    try {
      listener.accept(InitState.executing(Step.REGISTER_SERVICE, "Регистрация сервиса"));

      if (dkktInfo == null) throw new Exception("Ошибка регистрации ЕСМ сервиса. ККТ недоступна");
      // The KKT serial fills both of the first two constructor arguments.
      esmServiceHelper.putRequestForObject(new TspiotRegisterRequest(dkktInfo.getKktSerial(), dkktInfo.getKktSerial(), dkktInfo.getFnSerial(), dkktInfo.getKktInn()));
      listener.accept(InitState.complete(Step.REGISTER_SERVICE));
      return true;
    } catch (EsmServiceException e) {
      if (e.isNeedRepeat() && repeat < 3) {
        ThreadUtils.sleep(Duration.ofSeconds(10));
        return registerEsm(++repeat, listener);
      }
      listener.accept(InitState.fail(Step.REGISTER_SERVICE, e.getUserMessage(), e.getErrorCode()));
    } catch (Exception e) {
      listener.accept(InitState.fail(Step.REGISTER_SERVICE, e.getMessage()));
    }

    return false;
  }

  @Override
  public boolean applyLmSettings(int repeat, Consumer<InitState> listener) {
    try {
      listener.accept(InitState.executing(Step.APPLY_SETTINGS_LM, "Применение настроек"));

      if (dkktInfo == null) throw new Exception("Ошибка применения настроек. ККТ недоступна");
      esmServiceHelper.putRequestForObject(new LmSettingsRequest(dkktInfo.getKktSerial()));
      listener.accept(InitState.complete(Step.APPLY_SETTINGS_LM));
      return true;
    } catch (EsmServiceException e) {
      if (e.isNeedRepeat() && repeat < 3) {
        ThreadUtils.sleep(Duration.ofSeconds(10));
        return applyLmSettings(++repeat, listener);
      }
      listener.accept(InitState.fail(Step.APPLY_SETTINGS_LM, e.getUserMessage() + ". Проверьте настройки и повторите сценарий инициализации", e.getErrorCode()));
    } catch (Exception e) {
      listener.accept(InitState.fail(Step.APPLY_SETTINGS_LM, e.getMessage() + ". Проверьте настройки и повторите сценарий инициализации"));
    }

    return false;
  }

  @Override
  public boolean applyEsmSettings(int repeat, Consumer<InitState> listener) {
    try {
      listener.accept(InitState.executing(Step.APPLY_SETTINGS_ESM, "Применение настроек"));

      if (dkktInfo == null) throw new Exception("Ошибка применение настроек. ККТ недоступна");
      // The two booleans are fixed. The last argument is one of two server addresses, chosen by
      // DebugUtils.hasDebugFlag().
      esmServiceHelper.putRequestForObject(new EsmSettingsRequest(dkktInfo.getKktSerial(),
          false, true, DebugUtils.hasDebugFlag() ? "https://cdn01.am.crptech.ru:19100" : "https://ts-reg.crpt.ru:19100"));
      listener.accept(InitState.complete(Step.APPLY_SETTINGS_ESM));
      return true;
    } catch (EsmServiceException e) {
      if (e.isNeedRepeat() && repeat < 3) {
        ThreadUtils.sleep(Duration.ofSeconds(10));
        return applyEsmSettings(++repeat, listener);
      }
      listener.accept(InitState.fail(Step.APPLY_SETTINGS_ESM, e.getUserMessage(), e.getErrorCode()));
    } catch (Exception e) {
      listener.accept(InitState.fail(Step.APPLY_SETTINGS_ESM, e.getMessage()));
    }
    return false;
  }

  /**
   * A variant without a listener, which reports failure by throwing. It refreshes dkktInfo from
   * the first listed KKT and then applies LM settings. Retryable errors recurse up to repeat 3
   * with 10 s pauses. The RuntimeException thrown from the EsmServiceException branch, or from a
   * nested call, is not caught by the sibling generic catch and propagates unchanged.
   */
  public void changeLmSettings(int repeat) {
    try {
      DkktListResponse response = esmServiceHelper.getRequestForObject(new DkktListRequest());
      dkktInfo = response.getKkt().stream().findFirst().orElseThrow(Exception::new);
      esmServiceHelper.putRequestForObject(new LmSettingsRequest(dkktInfo.getKktSerial()));
    } catch (EsmServiceException e) {
      if (!e.isNeedRepeat() || repeat >= 3) {
        throw new RuntimeException("Не удалось применить настройки. ККТ недоступна", e);
      }
      ThreadUtils.sleep(Duration.ofSeconds(10));
      repeat += 1;
      changeLmSettings(repeat);
    } catch (Exception e) {
      throw new RuntimeException("Ошибка применения настроек. ККТ недоступна", e);
    }
  }


}
