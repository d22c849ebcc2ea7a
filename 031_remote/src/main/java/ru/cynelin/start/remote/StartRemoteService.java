package ru.cynelin.start.remote;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.emulator.FiscalPrinterEmulatorImpl;
import ru.vallera.pos.key.Key;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.NetworkDaemonManager;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.scenarios.shifts.ShiftManagementMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.launcher.RegistratorImpl;
import ru.vallera.viki.gwt.main.keyboard.keys.KeyEventHandler;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.touch.daemons.RestsEgaisDaemon;
import ru.vallera.viki.touch.daemons.network.CheckUpdateDaemon;
import ru.vallera.viki.touch.daemons.network.HubInvocationDaemon;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.RoundingRate;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.header.status.StatusItem;
import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.loyalty.ExternalLoyaltyPlugin;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.remote.data.RemoteData;
import ru.cynelin.start.remote.utm.DistributiveType;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.services.commandline.RemoteCommandLineService;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.RMIUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.ClockProvider;

public class StartRemoteService implements StartRemote {

  private static final Logger log = LoggerFactory.getLogger(StartRemoteService.class);
  private static final String FR_EMULATOR_PLUGIN = "nonfiscalmode_emulator";
  private static final String FR_EMULATOR_CLASS = "ru.vallera.pos.fiscalprinter.nonfiscalmode.emulator.FiscalPrinterEmulatorImpl";
  private final EgaisBridge egaisBridge;
  private final Bank bank;
  private final StartLoyalService loyalty;
  private final FiscalPrinter fp;
  private final RemoteCommandLineService commandLine;
  private final HubServerBridge hubServerBridge;
  private StatusManager statusManager;
  private Connection connection;
  private int updatesCount = 5;
  private KeyEventHandler keyEventHandler;

  private StartLoyalService startLoyalService;

  private VikiUserService users;

  public StartRemoteService(RemoteCommandLineService commandLine, EgaisBridge egaisBridge, HubServerBridge hubServerBridge, Bank bank, DBService dbService, StartLoyalService loyalty, FiscalPrinter fp) {
    this.commandLine = commandLine;
    this.egaisBridge = egaisBridge;
    this.hubServerBridge = hubServerBridge;
    this.bank = bank;
    this.loyalty = loyalty;
    this.fp = fp;

    try {
      connection = dbService.getHandler().getDataSource().getConnection();
      connection.setAutoCommit(true);
    } catch (SQLException ingor) {
    }
  }

  public void start() {
    initFiscalPrinterEmulator();
    try {
      final var remotePort = SettingsManager.getSettings(TestSettings.class).getRemotePort();
      RMIUtils.publishRMI(this, "StartRemote", remotePort);
      BundleManager.add(StartRemote.class, this);
      log.info("StartRemote init ok");

      RegistratorImpl.getManagerInstance().onUIManagerReady(ui -> {
        keyEventHandler = ui.getCoreManager().getKeyEventHandler();
        statusManager = ui.getStatusManager();
      });
      VikiBundleManager.getBeanWhenAvailable(StartLoyalService.class, obj -> startLoyalService = obj);
      VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, obj -> users = obj);

      CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
      UIManager.onUIReady(ui -> {
        if (!cashSettings.isScreenSaverActive()) {
          ui.getCoreManager().setScreensaverHandlers(Duration.ofHours(12), EventManager::onShowScreensaver, EventManager::onHideScreensaver);
        }
      });
    } catch (Exception e) {
      log.error("StartRemote init error", e);
    }
  }

  /**
   * Switches the fiscal printer to the non-fiscal emulator and keeps the emulator window hidden.
   */
  private void initFiscalPrinterEmulator() {
    VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fp -> {
      try {
        FiscalPrinterPlugin provider = fp.getProvider();
        if (provider == null || !FR_EMULATOR_CLASS.equals(provider.getClass().getName())) {
          fp.stop();
          PluginsLoader<FiscalPrinterPlugin> loader = new PluginsLoader<>("fiscalPrinter");
          loader.setCurrentProvider(FR_EMULATOR_PLUGIN);

          FiscalPrinterPlugin plugin = loader.loadPlugin(loader.getCurrentProvider());
          fp.setProvider(plugin);

          fp.start();
        }
        FiscalPrinterEmulatorImpl emulator = (FiscalPrinterEmulatorImpl) fp.getProvider();
        emulator.setCreatePrinterFrame(false);
        emulator.setShowPrinterFrame(false);
      } catch (Exception e) {
        log.error("Error on initFiscalPrinterEmulator", e);
        throw new IllegalStateException(e);
      }
    });
  }

  @Override
  public void showScreenSaver() {
    EventManager.onShowScreensaver();
  }

  @Override
  public String getCashVersion() {
    return StartProductInfo.getInstance().getVersion().toComparableString();
  }

  @Override
  public String getUtmProductionVersion(DistributiveType distributiveType) {
    return distributiveType == DistributiveType.ACTUAL ? "4.2.0-2678" : "4.2.0-2652";
  }

  @Override
  public String getUtmTestVersion(DistributiveType distributiveType) {
    return distributiveType == DistributiveType.ACTUAL ? "4.2.0-2678+test" : "4.2.0-2652+test";
  }

  @Override
  public void clearEgaisDocuments() {
    Optional.ofNullable(egaisBridge).ifPresent(EgaisBridge::deleteAllDataInDB);
  }

  @Override
  public void clearDiscounts() {
    loyalty.deleteAllKabinetActions();
  }

  @Override
  public void resetLastRestsRequest() {
    if (egaisBridge != null) {
      egaisBridge.resetLastRestsRequest();
      DaemonManager.<RestsEgaisDaemon>getDaemon(RestsEgaisDaemon.class).ifPresent(daemon -> {
        daemon.updateLastSyncTime(egaisBridge.getRestsLastSyncTime());
        daemon.updateExecuteTask(true);
      });
    }
  }

  @Override
  public void setCMDResult(String key, List<String> value) {
    if (value != null) {
      commandLine.getCmd().put(key, value);
    } else {
      commandLine.getCmd().remove(key);
    }
  }

  @Override
  public void deleteFile(String path) throws RemoteException {
    try {
      final FileFilter filter = new WildcardFileFilter(FilenameUtils.getName(path));
      final File dir = Paths.get(FilenameUtils.getFullPath(path)).toFile();
      if (dir.exists()) {
        final File[] list = dir.listFiles(filter);
        if (list != null) {
          for (File file : list) {
            FileUtils.forceDelete(file);
          }
        }
      }
    } catch (FileNotFoundException fileNotFoundException) {
      log.warn("Trying to delete not existing file", fileNotFoundException);
    } catch (IOException e) {
      log.error("Error on deleteFile", e);
      throw new RemoteException(e.getMessage(), e);
    }
  }

  @Override
  public void writeFile(String path, byte[] data) throws RemoteException {
    try {
      final File file = new File(path);
      if (data == null) {
        FileUtils.forceMkdir(file);
      } else {
        FileUtils.writeByteArrayToFile(file, data);
      }
    } catch (IOException e) {
      log.error("Error on writeFile", e);
      throw new RemoteException(e.getMessage(), e);
    }
  }

  @Override
  public void renameFile(String oldFile, String newFile) throws RemoteException {
    try {
      log.debug("renameFile(''{}', '{}'')", oldFile, newFile);
      Path oldPath = Paths.get(oldFile).toAbsolutePath().normalize();
      if (Files.exists(oldPath)) {
        Path newPath = Paths.get(newFile).toAbsolutePath().normalize();
        log.debug("Old file '{}' exists - renaming to '{}'", oldPath, newPath);
        Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING);
        log.debug("Renaming to '{}' complete", newPath);
      }
    } catch (Exception e) {
      log.error("Error renameFile(''{}', '{}'')", oldFile, newFile, e);
      throw new RemoteException(e.getMessage(), e);
    }
  }

  @Override
  public byte[] readFile(String path) throws RemoteException {
    try {
      log.debug("readFile('{}')", path);
      Path filePath = Paths.get(path).toAbsolutePath().normalize();
      if (Files.exists(filePath)) {
        log.debug("file '{}' is exists - reading", filePath);
        return FileUtils.readFileToByteArray(filePath.toFile());
      }
      log.warn("file '{}' is absent", filePath);
      return null;
    } catch (Exception e) {
      log.error("Error on readFile('{}')", path, e);
      throw new RemoteException(e.getMessage(), e);
    }
  }

  @Override
  public boolean isKabinetConnected() {
    return hubServerBridge.isRegistered();
  }

  @Override
  public void scan(String code) {
    EventManager.eventBarcode(code);
  }

  @Override
  public void swipe(String track1, String track2) {
    EventManager.eventMSR(track1, track2);
  }

  @Override
  public void setDailyLogTimeout(Duration timeout) {
    bank.setDailyLogTimeout(timeout);
  }

  @Override
  public Duration getDailyLogTimeout() {
    return bank.getDailyLogTimeout();
  }

  @Override
  public void setClock(Clock clock) {
    ClockProvider.setClock(clock);
  }

  @Override
  public Clock getClock() {
    return ClockProvider.get();
  }

  @Override
  public void resetClock() {
    ClockProvider.reset();
  }

  public int getUpdatesCount() {
    return updatesCount;
  }

  @Override
  public void setUpdatesCount(int updatesCount) {
    this.updatesCount = updatesCount;
  }

  @Override
  public RemoteData runQuery(String query) throws RemoteException {
    try {
      log.debug("Execute query '{}'", query);
      RemoteData remoteData = new RemoteData();
      PreparedStatement statement = connection.prepareStatement(query);
      log.debug("Statement has prepared for query '{}'", query);
      if (statement.execute()) {
        log.debug("Query '{}' has executed", query);
        ResultSet rs = statement.getResultSet();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          remoteData.getFieldNames().add(md.getColumnName(i));
        }
        while (rs.next()) {
          List<Object> row = new ArrayList<>();
          for (int i = 1; i <= md.getColumnCount(); i++) {
            Object object = rs.getObject(i);
            row.add(object instanceof Serializable ? object : null);
          }
          log.debug("add row '{}'", row);
          remoteData.getData().add(row);
        }
      }
      log.debug("Query '{}' complete with result:\n\t{}", query, remoteData);
      return remoteData;
    } catch (Exception e) {
      log.error("Error on runQuery({})", query, e);
      throw new RemoteException(e.getMessage());
    }
  }

  @Override
  public void keyEvent(Key key) {
    Optional.ofNullable(keyEventHandler).ifPresent(h -> h.onKeyEvent(key));
  }

  @Override
  public void setFiscalPrinterRegNumber(String regNum) {
    fp.setRegNumber(regNum);
  }

  @Override
  public String getProperty(String settingsFile, String name) throws RemoteException {
    try {
      SafeConfiguration conf = SafeConfiguration.loadProperties(Paths.get(settingsFile), false);
      return conf.getString(name);
    } catch (Exception e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  @Override
  public void setProperty(String settingsFile, String name, Object value) throws RemoteException {
    try {
      final Path path = Paths.get(settingsFile);
      SafeConfiguration conf = ObjectUtils.defaultIfNull(SettingsManager.getSettings(path), SafeConfiguration.loadProperties(path, false));
      conf.setProperty(name, value);
      SafeConfiguration.writeProperties(path, conf);
      ThreadUtils.sleep(200);
      log.debug("setProperty({}, {}, {})", conf.getPath(), name, value);
      if (StringUtils.equalsIgnoreCase("config/viki_server.properties", settingsFile)) {
        if (StringUtils.equalsIgnoreCase("backgroundDownload", name)) {
          if (value != null && (boolean) value) {
            DaemonManager.<CheckUpdateDaemon>getDaemon(CheckUpdateDaemon.class).ifPresent(CheckUpdateDaemon::checkNow);
          } else {
            DaemonManager.<CheckUpdateDaemon>getDaemon(CheckUpdateDaemon.class).ifPresent(CheckUpdateDaemon::reset);
          }
        }
        if (StringUtils.equalsIgnoreCase("owner", name)) {
          if (value != null) {
            NetworkDaemonManager.<HubInvocationDaemon>getDaemon(HubInvocationDaemon.class).ifPresent(HubInvocationDaemon::eventOnline);
          } else {
            NetworkDaemonManager.<HubInvocationDaemon>getDaemon(HubInvocationDaemon.class).ifPresent(HubInvocationDaemon::stop);
          }
        }
      }
    } catch (Exception e) {
      throw new RemoteException(e.getMessage());
    }
  }

  @Override
  public void setBankProvider(String bankId) {
    bank.getSupportedTerminals().stream()
        .filter(bt -> bt.getProvider().equals(bankId))
        .findFirst()
        .ifPresent(bt -> {
          bank.setBankTerminal(bt);
          bank.onSettingsChanged(log::debug);
          bank.setEnabled(true);
          ScenarioExecutionManager.getCurrentScenario()
              .ifPresent(s -> {
                if (s instanceof ShiftManagementMode) {
                  ((ShiftManagementMode) s).getKebabActions();
                }
              });
        });
  }

  @Override
  public void setRoundType(String roundType) throws RemoteException {
    try {
      startLoyalService.setRounding(RoundingRate.valueOf(roundType).getRate());
    } catch (Exception e) {
      throw new RemoteException(e.getMessage());
    }
  }

  @Override
  public void setUserDivisionMode(boolean value) throws RemoteException {
    try {
      users.setUserDivisionMode(value);
    } catch (Exception e) {
      throw new RemoteException(e.getMessage());
    }
  }

  @Override
  public boolean isUserDivisionMode() throws RemoteException {
    return users.isUserDivisionMode();
  }

  @Override
  public void showStatus(StatusItem item, boolean temporary, String... params) {
    Optional.ofNullable(statusManager).ifPresent(sm -> {
      if (temporary) {
        sm.addTemporaryStatus(item, params);
      } else {
        sm.addStatus(item, params);
      }
    });
  }

  @Override
  public void removeStatus(StatusItem item) {
    Optional.ofNullable(statusManager).ifPresent(sm -> {
      if (item != null) {
        sm.removeStatus(item);
      } else {
        sm.clearAllStatuses();
      }
    });
  }

  @Override
  public void clearScenariosStack() throws RemoteException {
    UIManager.getUISync().getMenuManager().hideMenu();
    ScenarioExecutionManager.clearStack();
  }

  @Override
  public String getExternalLoyaltyPlugin() throws RemoteException {
    return VikiBundleManager.getBeanOptional(ExternalLoyaltyModule.class)
        .map(ExternalLoyaltyModule::getPlugin).map(ExternalLoyaltyPlugin::getName).orElse(null);
  }

  @Override
  public void setExternalLoyaltyPlugin(String pluginName) throws RemoteException {
    VikiBundleManager.getBeanOptional(ExternalLoyaltyModule.class).ifPresent(loyalty -> {
      final ExternalLoyaltyPlugin plugin = loyalty.getAvailablePlugins().stream()
          .filter(p -> p.getName().equals(pluginName))
          .findFirst()
          .orElse(null);
      loyalty.setPlugin(plugin);
    });
  }
}
