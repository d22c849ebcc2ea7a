/*
 * Implements the StartRemote interface and publishes it over RMI, so an outside process can drive
 * a running cash register. Through it the process can inject barcode, card-swipe and key events,
 * read, write and delete files, edit property files, run SQL, and change clock, bank, rounding and
 * user settings. After construction, start() must be called: it switches the fiscal printer to the
 * emulator, publishes the object, and registers callbacks that fill handler, startLoyalService and
 * users later. Methods that use those three fields only take effect once the matching component
 * has been delivered. File, SQL and property failures reach the caller as RemoteException.
 */
package ru.cynelin.start.remote;

import java.io.File;
import java.io.FileFilter;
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
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.scenarios.shifts.ShiftManagementMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.launcher.RegistratorImpl;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.keyboard.keys.KeyEventHandler;
import ru.vallera.viki.touch.daemons.network.CheckUpdateDaemon;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.RoundingRate;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.remote.data.RemoteData;
import ru.cynelin.start.remote.utm.DistributiveType;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.services.commandline.RemoteCommandLineService;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.RMIUtils;
import ru.cynelin.utils.time.ClockProvider;

public class StartRemoteService implements StartRemote {

	private static final Logger log = LoggerFactory.getLogger(StartRemoteService.class);

	/**
	 * Plugin id given to PluginsLoader, and the class name checked against the current provider to
	 * decide whether the emulator is already loaded.
	 */
	private static final String FR_EMULATOR_PLUGIN = "nonfiscalmode_emulator";
	private static final String FR_EMULATOR_CLASS = "ru.vallera.pos.fiscalprinter.nonfiscalmode.emulator.FiscalPrinterEmulatorImpl";

	private final EgaisBridge egaisBridge;
	private final Bank bank;
	private final StartLoyalService loyalty;
	private final FiscalPrinter fp;
	private final RemoteCommandLineService commandLine;
	private final HubServerBridge hubServerBridge;

	/**
	 * Opened once in the constructor and shared by every runQuery call; it stays null if opening
	 * the connection failed.
	 */
	private Connection connection;

	/**
	 * Only stored and returned here, starting at 5 until a caller sets it.
	 */
	private int updatesCount = 5;

	/**
	 * Filled by the UI-ready callback in start(); keyEvent does nothing while it is null.
	 */
	private KeyEventHandler handler;
	private StartLoyalService startLoyalService;
	private VikiUserService users;

	public StartRemoteService(RemoteCommandLineService commandLine, EgaisBridge egaisBridge,
							  HubServerBridge hubServerBridge,	Bank bank, DBService dbService, StartLoyalService loyalty, FiscalPrinter fp) {
		this.commandLine = commandLine;
		this.egaisBridge = egaisBridge;
		this.hubServerBridge = hubServerBridge;
		this.bank = bank;
		this.loyalty = loyalty;
		this.fp = fp;
		try {
			// SQLException is swallowed so construction still succeeds without a database
			// connection.
			connection = dbService.getHandler().getDataSource().getConnection();
		} catch (SQLException ignored) {}
	}

	public void start() {
		// Runs before publishing, so the emulator callback is registered before any remote call
		// can arrive.
		initFiscalPrinterEmulator();
		try {
			int remotePort = SettingsManager.getSettings(TestSettings.class).getRemotePort();
			// Exports this object under the name StartRemote on the port from TestSettings; if
			// this throws, nothing below runs, including the three callback registrations.
			RMIUtils.publishRMI(this, "StartRemote", remotePort);
			BundleManager.add(StartRemote.class, this);
			log.info("StartRemote init ok");
			RegistratorImpl.getManagerInstance().onUIManagerReady((GwtUIManager ui) -> handler = ui.getCoreManager().getKeyEventHandler());
			VikiBundleManager.getBeanWhenAvailable(StartLoyalService.class, (s) -> startLoyalService = s);
			VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, (s) -> users = s);
		} catch (Exception e) {
			log.error("StartRemote init error", e);
		}
	}

	/**
	 * Registers a callback that runs when the FiscalPrinter bean is available, not immediately.
	 */
	private void initFiscalPrinterEmulator() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, (fp) -> {
			try {
				FiscalPrinterPlugin provider = fp.getProvider();
				// When the provider is missing or is another class, the printer is stopped, its
				// provider is replaced by the emulator plugin, and it is started again. When the
				// emulator is already loaded, this swap is skipped.
				if (provider == null || !FR_EMULATOR_CLASS.equals(provider.getClass().getName())) {
					fp.stop();
					PluginsLoader<FiscalPrinterPlugin> loader = new PluginsLoader<>("fiscalPrinter");
					loader.setCurrentProvider(FR_EMULATOR_PLUGIN);
					FiscalPrinterPlugin plugin = loader.loadPlugin(loader.getCurrentProvider());
					fp.setProvider(plugin);
					fp.start();
				}
				// The cast relies on the branch above having left an emulator as provider; both
				// frame flags are then turned off.
				FiscalPrinterEmulatorImpl emulator = (FiscalPrinterEmulatorImpl) fp.getProvider();
				emulator.setCreatePrinterFrame(false);
				emulator.setShowPrinterFrame(false);
			} catch (Exception e) {
				log.error("Error on initFiscalPrinterEmulator", e);
				// Rethrown from inside the callback, so the failure surfaces wherever
				// VikiBundleManager runs it, not in start().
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
		// DistributiveType.ACTUAL gets one fixed version string, and every other type gets the
		// second one.
		return distributiveType == DistributiveType.ACTUAL ? "4.2.0-2403" : "3.0.8";
	}

	@Override
	public String getUtmTestVersion(DistributiveType distributiveType) {
		return distributiveType == DistributiveType.ACTUAL ? "4.2.0-2403" : "1.1.18";
	}

	@Override
	public void clearEgaisDocuments() {
		// No-op when no EGAIS bridge was supplied.
		Optional.ofNullable(egaisBridge).ifPresent(EgaisBridge::deleteAllDataInDB);
	}

	@Override
	public void clearDiscounts() {
		loyalty.deleteAllKabinetActions();
	}

	@Override
	public void resetLastRestsRequest() {
		Optional.ofNullable(egaisBridge).ifPresent(EgaisBridge::resetLastRestsRequest);
	}

	@Override
	public void setCMDResult(String key, List<String> value) {
		// A null value removes the key from the shared cmd map of RemoteCommandLineService,
		// instead of storing null.
		if (value != null) {
			commandLine.cmd.put(key, value);
		} else {
			commandLine.cmd.remove(key);
		}
	}

	@Override
	public void deleteFile(String path) throws RemoteException {
		try {
			FileFilter filter = new WildcardFileFilter(FilenameUtils.getName(path));
			File dir = Paths.get(FilenameUtils.getFullPath(path)).toFile();
			if (dir.exists()) {
				File[] list = dir.listFiles(filter);
				if (list != null) {
					for (File file : list) {
						if (file.isDirectory()) {
							FileUtils.deleteDirectory(file);
						} else {
							FileUtils.forceDelete(file);
						}
					}
				}
			}
		} catch (IOException e) {
			log.error("Error on deleteFile", e);
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public void writeFile(String path, byte[] data) throws RemoteException {
		try {
			File file = new File(path);
			// Null data means create a directory at path. Otherwise the bytes are written to the
			// file, and commons-io creates any missing parent directories.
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
	public void renameFile(String oldPath, String newPath) throws RemoteException {
		try {
			Path old = Paths.get(oldPath);
			// A missing source is silently ignored, and an existing target is overwritten.
			if (Files.exists(old)) {
				Files.move(old, Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			log.error("Error on renameFile", e);
			throw new RemoteException(e.getMessage(), e);
		}

	}

	@Override
	public byte[] readFile(String path) throws RemoteException {
		try {
			File file = new File(path);
			// A missing file returns null rather than throwing.
			return file.exists() ? FileUtils.readFileToByteArray(file) : null;
		} catch (IOException e) {
			log.error("Error on readFile", e);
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

	/**
	 * ClockProvider is static, so the clock set here applies to the whole process until
	 * resetClock.
	 */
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
			RemoteData remoteData = new RemoteData();
			PreparedStatement statement = connection.prepareStatement(query);
			// execute() returns false for updates and other statements without a result set. In
			// that case an empty RemoteData comes back.
			if (statement.execute()) {
				ResultSet rs = statement.getResultSet();
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					remoteData.getFieldNames().add(md.getColumnName(i));
				}
				while (rs.next()) {
					List<Object> row = new ArrayList<>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						Object object = rs.getObject(i);
						// Values that are not Serializable are replaced by null so the result can
						// be marshalled over RMI.
						row.add(object instanceof Serializable ? object : null);
					}
					remoteData.getData().add(row);
				}
			}
			return remoteData;
		} catch (SQLException e) {
			log.error("Error on runQuery({})", query, e);
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public void keyEvent(Key key) {
		Optional.ofNullable(handler).ifPresent(h -> h.onKeyEvent(key));
	}

	@Override
	public void setFiscalPrinterRegNumber(String regNum) {
		fp.setRegNumber(regNum);
	}

	@Override
	public String getProperty(String settingsFile, String name) throws RemoteException {
		try {
			// The file is reread on every call; the false argument is passed to
			// SafeConfiguration.create, whose meaning is not shown here.
			SafeConfiguration conf = SafeConfiguration.create(Paths.get(settingsFile), false);
			return conf.getString(name);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public void setProperty(String settingsFile, String name, Object value) throws RemoteException {
		try {
			Path path = Paths.get(settingsFile);
			SafeConfiguration conf = SafeConfiguration.create(path, false);
			conf.setProperty(name, value);
			// The property is written back to the file before any daemon reaction, so
			// CheckUpdateDaemon sees the new value.
			SafeConfiguration.writeProperties(path, conf);
			// Only the backgroundDownload key of config/viki_server.properties, compared
			// case-insensitively, triggers the daemon. There, true starts an immediate check and
			// false resets it. A value that is not a Boolean fails the cast and is reported as
			// RemoteException.
			if (StringUtils.equalsIgnoreCase("config/viki_server.properties", settingsFile) &&
					StringUtils.equalsIgnoreCase("backgroundDownload", name)) {
				boolean val = (Boolean) value;
				if (val) {
					DaemonManager.getDaemon(CheckUpdateDaemon.class).ifPresent(CheckUpdateDaemon::checkNow);
				} else {
					DaemonManager.getDaemon(CheckUpdateDaemon.class).ifPresent(CheckUpdateDaemon::reset);
				}
			}
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public void setBankProvider(String bankId) {
		// Picks the first supported terminal whose provider equals bankId. An unknown id changes
		// nothing.
		bank.getSupportedTerminals().stream().filter(bt -> bt.getProvider().equals(bankId)).findFirst().ifPresent(bt -> {
			bank.setBankTerminal(bt);
			bank.onSettingsChanged(log::debug);
			bank.setEnabled(true);
			// After the bank is switched and enabled, getKebabActions is called on the current
			// scenario, but only when it is a ShiftManagementMode.
			ScenarioExecutionManager.getCurrentScenario().ifPresent(s -> {
				if(s instanceof ShiftManagementMode) {
					((ShiftManagementMode) s).getKebabActions();
				}
			});
		});
	}

	@Override
	public void setRoundType(String roundType) {
		// roundType must match a RoundingRate constant name exactly, or valueOf throws
		// IllegalArgumentException. The call also requires the StartLoyalService callback from
		// start() to have delivered the bean.
		startLoyalService.setRounding(RoundingRate.valueOf(roundType).getRate());
	}

	@Override
	public void setUserDivisionMode(boolean value) {
		// Requires the VikiUserService bean to have been delivered through the callback registered
		// in start().
		users.setUserDivisionMode(value);
	}
}
