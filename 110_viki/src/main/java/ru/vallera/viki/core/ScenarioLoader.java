/*
 * Boots the application. It shows a splash, then submits two tasks to the core executor while the
 * UI launches: the base setup and the creation of all scenario instances. Scenario creation maps
 * each scenario interface to one new implementation instance, fills its Use fields from that map
 * and calls init; the result is held as a future that getScenarios waits on. Base setup prepares
 * the environment and database and runs the system loader scenario, or on failure runs the
 * recovery loader and returns the error. Once the UI reports ready, every scenario gets its UI and
 * the loader scenario runs; any failure there exits the process.
 */
package ru.vallera.viki.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericXmlApplicationContext;

import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.pos.start.VikiDevice;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownParams;
import ru.vallera.viki.core.scenarios.loader.LoaderScenario;
import ru.vallera.viki.core.scenarios.loader.RecoveryLoaderScenario;
import ru.vallera.viki.core.scenarios.loader.SystemLoaderScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.eventbus.UIReadyListener;
import ru.vallera.viki.gwt.launcher.LauncherUIInfo;
import ru.vallera.viki.gwt.launcher.LoaderFrame;
import ru.vallera.viki.gwt.launcher.VikiGwtLauncher;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.mission_control.RecoveryException;
import ru.cynelin.start.services.mission_control.StartProblem;
import ru.cynelin.start.services.mission_control.StartProblemType;
import ru.cynelin.start.services.time.TimeService;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.time.StopTimer;

public final class ScenarioLoader
{
  private static final Logger log = LoggerFactory.getLogger(ScenarioLoader.class);
  private static final ScenarioLoader instance = new ScenarioLoader();
  private static final StartSettings settings = SettingsManager.getSettings(StartSettings.class);

  /**
   * Set by load; before that, getScenarios fails because the future is still null.
   */
  private Future<Map<Class, Scenario>> scenarios;

  private ScenarioLoader()
  {
  }

  public static Map<Class, Scenario> getScenarios()
  {
    try
    {
      // Blocks until scenario loading has finished.
      return instance.scenarios.get();
    } catch (Exception e)
    {
      log.error("Exception on scenarios loading", e);
      // Unwraps ExecutionException so that callers see the loader's own failure as the cause.
      throw new RuntimeException(e instanceof ExecutionException ? e.getCause() : e);
    }
  }


  public static void load()
  {
    log.info("Start version: {}", StartProductInfo.getInstance());
    StopTimer allTimer = new StopTimer();

    DeviceInfo deviceInfo = DeviceInfo.getInfo();
    LauncherUIInfo uiInfo = new LauncherUIInfo(deviceInfo.getDisplayWidth(),
                                               deviceInfo.getDisplayHeight(),
                                               DebugUtils.isDevelopMode(),
                                               DebugUtils.isTestMode(),
                                               StartProductInfo.getInstance().isStandalone());
    LoaderFrame.showSplash(uiInfo);
    // Both tasks are submitted before the UI launch so they overlap with it. Base setup itself
    // calls getScenarios and so waits for scenario creation.
    Future<RuntimeException> baseLoaderException = CoreExecutor.getExecutor().submit(ScenarioLoader::baseLoader);
    instance.scenarios = CoreExecutor.getExecutor().submit(instance::loadScenarios);
    VikiGwtLauncher.launch(uiInfo,
                           uiReadyListener(allTimer, baseLoaderException),
                           errorHandler());
  }

  @NotNull
  private static Consumer<Throwable> errorHandler()
  {
    // Any UI launch error ends the process with the service mode exit code, after a note on the
    // lifecycle logger.
    return t -> {
      ShutdownParams uiCrash = ShutdownParams.now(VikiExitStatus.SERVICE_MODE, ExitReason.UI_CRASH);
      LoggerFactory.getLogger("lifecycle").info("Cash will be finished with {}", uiCrash);
      System.exit(uiCrash.getExitStatus().getExitStatus().getCode());
    };
  }

  private static RuntimeException baseLoader()
  {
    // The test configuration replaces the base one when test mode is on.
    String resourceLocations = "spring/base_configuration.xml";
    if (SettingsManager.getSettings(TestSettings.class).isTestMode())
    {
      resourceLocations = "spring/test_configuration.xml";
    }
    // The context is built outside the try, so a failure here escapes the task and surfaces when
    // the UI listener reads the future, which then exits the process.
    GenericXmlApplicationContext baseSpringContext = new GenericXmlApplicationContext(resourceLocations);
    try
    {
      StopTimer timer = new StopTimer();

      // The steps up to the skip of first setup must run before the check below, because
      // activateStandalone and skipFirstSetupForWindows change what isActivated and
      // isFirstSetupComplete return.
      createExchange();
      fixMicroLink();
      log.info("Spring base context refreshed in {} ", timer.getElapsedTimeAsStringAndRestart());


      baseSpringContext.getBean(TimeService.class).updateDateSettings();

      activateStandalone();

      skipFirstSetupForWindows();
      // The database and the system loader are handled only on an activated device with first
      // setup done; otherwise only the base steps run and null is returned.
      if (StartSystemInfo.isActivated() && settings.isFirstSetupComplete())
      {
        timer.restart();
        baseSpringContext.getBean(DBService.class)
            .prepareDatabase(VikiBundleManager.getBean(PostgresService.class));
        log.info("Database prepared in {} ", timer.getElapsedTimeAsStringAndRestart());


        ((SystemLoaderScenario) getScenarios().get(SystemLoaderScenario.class)).runWith(baseSpringContext);
        log.info("SystemLoaderScenario executed in {} ", timer.getElapsedTimeAsStringAndRestart());
      }
      return null;
    } catch (UnsatisfiedLinkError e)
    {
      log.error("Exception on base and recovery loading", e);
      return new RecoveryException(new StartProblem(StartProblemType.JVM_NEED_UPDATE));
    } catch (RuntimeException e)
    {
      log.error("Exception on base and recovery loading", e);

      RecoveryLoaderScenario recoveryLoaderScenario = (RecoveryLoaderScenario) getScenarios().get(RecoveryLoaderScenario.class);
      recoveryLoaderScenario.runWith(baseSpringContext);
      return e;
    }
  }

  /**
   * Acts only on the MICRO_WIN device kind; any error is logged and otherwise ignored.
   */
  private static void fixMicroLink()
  {
    if(DeviceInfo.getInfo().getVikiDevice() != VikiDevice.MICRO_WIN)
    {
      return;
    }
    try
    {
      Path path = Paths.get("C:", "Users", "admin", "Desktop", "viki", "Касса Viki.lnk");
      if (!Files.exists(path))
      {
        log.warn("Nothing to do. File {} is absent", path);
        return;
      }
      // The whole shortcut is read; if the bit is already set, nothing is written.
      byte[] bytes = Files.readAllBytes(path);
      // "Run as administrator" flag in the shortcut header
      if((bytes[0x15] & 0x20) != 0)
      {
        return;
      }
      // Sets the bit and rewrites the file in full.
      bytes[0x15] |= 0x20;
      Files.write(path, bytes);
    } catch (Exception e)
    {
      log.warn("Error on set administrator rights to link", e);
    }
  }

  /**
   * On Windows, first setup is marked complete, so once the device is activated the database step
   * runs there.
   */
  private static void skipFirstSetupForWindows()
  {
    if (DeviceInfo.getInfo().isWindows())
    {
      settings.setFirstSetupComplete(true);
    }
  }

  /**
   * A standalone build that is not yet activated is configured and then activated: summarized cash
   * with no tax and no lock screen. User division mode is set through the callback passed to
   * getBeanWhenAvailable.
   */
  private static void activateStandalone()
  {
    if (StartProductInfo.getInstance().isStandalone() && !StartSystemInfo.isActivated())
    {
      CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
      cashSettings.setUseSummarizeCash(true);
      cashSettings.setSummarizeTax(Tax.NDS_NO_TAX);
      settings.setUseLockScreen(false);
      VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> {
        if(!it.isUserDivisionMode())
        {
          it.setUserDivisionMode(true);
        }
      });
      StartSystemInfo.activate();
    }
  }

  private static void createExchange()
  {
    // Creates the exchange catalog on Windows when it is absent; an IOException is rethrown
    // unchecked.
    if(SystemUtils.IS_OS_WINDOWS)
    {
      if(!Files.exists(StartConstants.EXCHANGE_CATALOG))
      {
        try
        {
          Files.createDirectories(StartConstants.EXCHANGE_CATALOG);
        } catch (IOException e)
        {
          throw new UncheckedIOException(e);
        }
      }
    }
  }

  @NotNull
  private static UIReadyListener uiReadyListener(StopTimer allTimer, Future<RuntimeException> baseLoaderException)
  {
    return manager ->
    {
      try
      {
        log.info("UI loaded in {}", allTimer.getElapsedTimeAsString());
        // Loader time is the last startup duration minus the time already spent, at least 2
        // seconds, plus a tenth rounded up. Example: last 30 s with 12 s elapsed gives 18, and 18
        // + ceil(1.8) = 20.
        long loaderTime = Math.max(settings.getLastStartUpDuration() - allTimer.getElapsed().getSeconds(), 2);
        manager.getLoaderPlaceManager().showLoader(loaderTime + (int)Math.ceil(loaderTime / 10.0));
        LoaderFrame.hideSplash();
        AtomicReference<RuntimeException> onInitUICrashException = new AtomicReference<>();
        // Every scenario gets UI injection and onInitUI even if an earlier one failed; only the
        // last failure is kept.
        getScenarios().values().forEach(scenario -> {
          manager.injectUIHere(scenario);
          try
          {
            scenario.onInitUI(manager);
          } catch (Throwable e)
          {
            log.error("Error on init UI", e);
            // Non-runtime throwables are wrapped so the single RuntimeException slot can hold
            // them.
            if (e instanceof RuntimeException)
            {
              onInitUICrashException.set((RuntimeException)e);
            } else
            {
              onInitUICrashException.set(new IllegalStateException(e));
            }
          }
        });
        UIManager.getInstance().eventCashLoad(manager);
        // Waits for base setup; a throw from that task arrives here as an ExecutionException and
        // lands in the catch below.
        RuntimeException baseException = baseLoaderException.get();
        // Next, the loader scenario receives the base setup error if there is one, else the last
        // UI init error, else null.
        log.info("All loaded in {}", allTimer.getElapsedTimeAsString());
        ((LoaderScenario) getScenarios().get(LoaderScenario.class)).runWith(baseException != null ?
                                                         baseException : onInitUICrashException.get());
        log.info("LoaderScenario executed in {}", allTimer.getElapsedTimeAsString());
        // Stored in seconds; the next startup uses it to size the loader display.
        settings.setLastStartUpDuration(allTimer.getElapsed().getSeconds());
      } catch (Throwable t)
      {
        // ExecutionException is unwrapped before logging, and then the process exits with the
        // service mode code.
        Throwable exc = t instanceof ExecutionException ? t.getCause() : t;
        log.error("Error in base loader", exc);
        ShutdownParams uiCrash = ShutdownParams.now(VikiExitStatus.SERVICE_MODE, ExitReason.UI_CRASH);
        LoggerFactory.getLogger("lifecycle").info("Cash will be finished with {}", uiCrash);
        System.exit(uiCrash.getExitStatus().getExitStatus().getCode());
      }
    };
  }

  /**
   * Builds the map from scenario interface to a new instance of its implementing class.
   */
  private Map<Class, Scenario> loadScenarios()
  {
    StopTimer timer = new StopTimer();
    Map<Class, Class> canBeLoaded = new HashMap<>();
    for (Class scenarioImplClass : ScenarioList.getScenariosToLoad())
    {
      // Classes with no scenario interface are skipped; when two implementations share an
      // interface, the later one in the list replaces the earlier.
      Scenario.getScenarioInterface(scenarioImplClass).ifPresent(aClass ->
                                                                 {
                                                                   //noinspection unchecked
                                                                   Class c = canBeLoaded.put(aClass, scenarioImplClass);
                                                                 });
    }
    // LoaderScenario and every Use field type are gathered only to log those with no
    // implementation; loading continues regardless.
    List<Class> shouldBeLoaded = new ArrayList<>();
    shouldBeLoaded.add(LoaderScenario.class);
    canBeLoaded.values().forEach(aClass -> Arrays.stream(aClass.getDeclaredFields())
        .filter(field -> field.isAnnotationPresent(Use.class))
        .forEach(field -> shouldBeLoaded.add(field.getType())));
    shouldBeLoaded.stream()
        .filter(key -> !canBeLoaded.containsKey(key))
        .forEach(scenarioWithoutInstance -> log.error("No instance for {}", scenarioWithoutInstance));

    Map<Class, Scenario> scenariosMap = new HashMap<>();
    canBeLoaded.forEach((aClass, aClass2) -> {
      try
      {
        // Each implementation needs an accessible no-argument constructor. A single failure aborts
        // the whole load with IllegalStateException, which getScenarios then rethrows wrapped.
        scenariosMap.put(aClass, (Scenario)aClass2.newInstance());
      } catch (Exception e)
      {
        log.error("Exception in scenario instantiation", e);
        throw new IllegalStateException(e);
      }
    });
    log.info("Scenarios loaded in {}", timer.getElapsedTimeAsStringAndRestart());
    // Injection and init are done per scenario in map order, so one scenario's init may run before
    // others have had their fields injected.
    scenariosMap.values().forEach(scenario -> {
      injectScenarios(scenario, scenariosMap);
      scenario.init();
    });
    log.info("Scenarios injected and inited in {}", timer.getElapsedTimeAsStringAndRestart());
    return scenariosMap;
  }

  @SuppressWarnings("unchecked")
  private void injectScenarios(Scenario scenario, Map<Class, Scenario> scenarios)
  {
    // Only fields declared by the class itself are filled, not inherited ones; a field whose type
    // has no map entry is set to null.
    Arrays.stream(scenario.getClass().getDeclaredFields())
        .filter(field -> field.isAnnotationPresent(Use.class))
        .forEach(field -> {
          field.setAccessible(true);
          try
          {
            field.set(scenario, scenarios.get(field.getType()));
          } catch (IllegalAccessException e)
          {
            log.error("", e);
            throw new IllegalStateException(e);
          }
          field.setAccessible(false);
        });
  }

  /**
   * True when there is no parent, or when the child fits none of the parent's Use fields. Example:
   * a parent with a Use field of interface X returns false for an implementation of X.
   */
  static <T extends Scenario> boolean inNotSubScenario(T child, Scenario parent)
  {
    if(parent == null)
    {
      return true;
    }
    return Arrays.stream(parent.getClass().getDeclaredFields())
        .filter(field -> field.isAnnotationPresent(Use.class))
        .noneMatch(field -> field.getType().isAssignableFrom(child.getClass()));
  }
}
