package ru.vallera.pos.bank.sberbank;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jssc.SerialPortList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.ini4j.Ini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.CardInfoBankPlugin;
import ru.vallera.pos.bank.ConnectionType;
import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.bank.TerminalCardReaderBankPlugin;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankCard;
import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankAuthorizationException;
import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.vallera.pos.bank.exception.BankConfigException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankOpenPortException;
import ru.vallera.pos.bank.filebased.AbstractFileBasedBank;
import ru.vallera.pos.bank.filebased.ResponseData;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.utils.NixNativeUtils;
import ru.vallera.pos.utils.USBDeviceType;
import ru.vallera.utils.FilesUtils;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.services.commandline.CommandLineException;

/**
 * Класс банк-плагина для работы с банком СБЕРБАНК.
 */
public class BankSberbankImpl extends AbstractFileBasedBank implements CardInfoBankPlugin, TerminalCardReaderBankPlugin {
	private static final Logger log = LoggerFactory.getLogger(BankSberbankImpl.class);
	private static final String CHARSET_LINUX = "KOI8-R";
	private static final String CHARSET_WIN = "cp866";
	private static final String DEFAULT_END_SLIP_STRING = "======";
	private static final String DEFAULT_SLIP_DELIMITER = "\u0001";
	private static final String P_FILE = "p";
	private static final String E_FILE = "e";
	private static final String EXEC_WINDOWS = "upwin.exe";
	private static final String EXEC_LINUX = "sb_pilot";
	private static final String SETTINGS_FILE_NAME = "pinpad.ini";
	private static final String SETTINGS_FILE_ENCODING = "UTF8";
	private static final String CHECKING_SETTINGS_PARAM = "ComPort";
	private static final String SALE = "1";
	private static final String REFUND = "3";
	private static final String CLOSE = "7";
	private static final String SERVICE_MENU = "11";
	private static final String PRINT_CONTROL = "9";
	private static final String CARD_TYPE_AUTO = "0";
	private static final String CARD_INFO = "20";

	private static final String OPEN_READER = "29";
	private static final String CLOSE_READER = "31";
	private static final String READ_CARD = "30";
	private static final String SHOW_SCREEN = "27";
	private static final String READER_SCREEN_CHARSET = "cp866";
	private static final Pattern LINUX_PORT = Pattern.compile("/dev/ttyS\\d");

	private final BankSettings settings = SettingsManager.getSettings(BankSettings.class);

	private static final Path CONFIG_BACKUP_PATH = Paths.get("..", "dbbackup");
	private final  Path processingFolder = getFullPathToProcessingFolder();
	private final  Path iniFilePath = processingFolder.resolve(SETTINGS_FILE_NAME);

	@Override
	public void start() throws CashException {
		search(s -> {});
	}

	private void makeCashInfo() {
		File file = processingFolder.resolve("cashinfo.ini").toFile();
		try {
			Ini config = new Ini();
			config.getConfig().setFileEncoding(Charset.forName(CHARSET_WIN));
			config.getConfig().setEscape(false);

			String sectionName = "**Version**";
			config.put(sectionName, "Name", "Example POS " + (SystemUtils.IS_OS_LINUX ? "Linux" : "Windows"));
			config.put(sectionName, "Ver", StartProductInfo.getInstance().getVersion().toComparableString());

			config.store(file);
		} catch (Exception e) {
			log.warn("Can't create {}. {}.Message is '{}'", file.getAbsolutePath(), e.getClass().getSimpleName(), e.getMessage());
		}
	}

	public void search(Consumer<String> info) {
		restoreConfigFile();

		super.start();

		if(StringUtils.equalsAnyIgnoreCase("/dev/ttyS99", settings.getLastUsedPort())) {
			log.warn("Clear '/dev/ttyS99' from {}", settings.getConfig().getPath());
			settings.setProperty(getProvider(), "port", null);
		}

		ConnectionType connectionType = ConnectionType.parse(settings.getProperty(getProvider(), "connectionType"), ConnectionType.USB);

		setResponseData(new SberbankResponseData());
		setResponseFile(processingFolder.resolve(E_FILE));
		setSlipFile(processingFolder.resolve(P_FILE));

		makeCashInfo();

		if(SystemUtils.IS_OS_WINDOWS) {
			setExecutableFile(processingFolder.resolve(EXEC_WINDOWS));
			setSlipAndResponseFileCharset(CHARSET_WIN);
		} else {
			setExecutableFile(processingFolder.resolve(EXEC_LINUX));
			setSlipAndResponseFileCharset(CHARSET_LINUX);
			makeSymlink(connectionType, processingFolder, s -> {});
		}

		establish(connectionType, iniFilePath, s -> {});
	}

	private void establish(ConnectionType connectionType, Path iniFilePath, Consumer<String> info) {
		if (SystemUtils.IS_OS_LINUX && connectionType == ConnectionType.USB) {
			log.debug("On Linux use @ttyS99 symlink");
			String oldPort = "/dev/ttyS99";
			setProperty(iniFilePath, "EnableUSB", "1");
			setProperty(iniFilePath, "ShowScreens", "0");
			setProperty(iniFilePath, CHECKING_SETTINGS_PARAM, "9");
			if(!runExecutableAndGetResponseData(PRINT_CONTROL).isSuccessful()) {
				throw new BankOpenPortException(ResBundleBank.getString("ERROR_COMMUNICATION"));
			}
			CoreExecutor.runAsync(() -> SerialPortBridge.markPortAsUsed(oldPort, Constants.BANK, getProvider()), this.getClass());
		} else {
			searchPinPad(connectionType, iniFilePath, info);
		}
	}

	private void searchPinPad(ConnectionType connectionType, Path iniFilePath, Consumer<String> info) {
		List<String> availablePorts = getAvailablePorts();
		log.debug("Available ports to search pinpad [{}]", String.join(", ", availablePorts));

		// USB выключаем только при работе по COM-порту не на Windows
		setProperty(iniFilePath, "EnableUSB", (! SystemUtils.IS_OS_WINDOWS && connectionType != ConnectionType.USB) ? "0" : "1");
		setProperty(iniFilePath, "ShowScreens", "0");

		for (String port : availablePorts) {
			try {
				log.debug("Search pinpad on {}", port);
				info.accept("Поиск терминала\n" + port);
				String portValue = SystemUtils.IS_OS_WINDOWS
						? StringUtils.substringAfter(port.toUpperCase(), "COM")
						: String.valueOf(Integer.parseInt(StringUtils.substringAfter(port.toUpperCase(), "/DEV/TTYS")) + 1);
				setProperty(iniFilePath, CHECKING_SETTINGS_PARAM, portValue);

				if (runExecutableAndGetResponseData(PRINT_CONTROL).isSuccessful()) {
					backupConfigFile();
					CoreExecutor.runAsync(() -> SerialPortBridge.markPortAsUsed(port, Constants.BANK, getProvider()), this.getClass());
					return;
				}

			} catch (NumberFormatException e) {
				log.warn("Can't detect port number int {}", port);
			} catch (BankException e) {
				log.warn("Terminal not fount on {}", port);
			}
		}
		throw new BankOpenPortException(ResBundleBank.getString("ERROR_COMMUNICATION"));
	}

	private void backupConfigFile(){
		if(SystemUtils.IS_OS_WINDOWS){
			try{
				if(FilesUtils.isExitsAndNotEmpty(iniFilePath)){
					if(Files.notExists(CONFIG_BACKUP_PATH)){
						Files.createDirectories(CONFIG_BACKUP_PATH);
					}
					Files.copy(iniFilePath, CONFIG_BACKUP_PATH.resolve(iniFilePath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				}

			}catch(IOException e){
				log.warn("Can't backup config files \"" + SETTINGS_FILE_NAME + "\". Exception is {}", e.getMessage());
			}
		}
	}

	private void restoreConfigFile() {
		if (SystemUtils.IS_OS_WINDOWS) {
			try {
				Path backupFile = CONFIG_BACKUP_PATH.resolve(SETTINGS_FILE_NAME);
				if(FilesUtils.isAbsentOrEmpty(iniFilePath) && Files.exists(backupFile)){
					Files.copy(backupFile, iniFilePath, StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				log.warn("Can't restore config files \"" + SETTINGS_FILE_NAME + "\". Exception is {}", e.getMessage());
			}
		}
	}

	@Override
	public List<ConnectionType> getConnectionTypes() {
		return SystemUtils.IS_OS_WINDOWS ? Collections.emptyList() : Arrays.asList(ConnectionType.COM, ConnectionType.USB);
	}

	@Override
	public ConnectionType getConnectionType() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return ConnectionType.USB;
		}
		return ConnectionType.parse(settings.getProperty(getProvider(), "connectionType"), ConnectionType.USB);
	}

	@Override
	public void setConnectionType(ConnectionType connectionType) {
		settings.setProperty(getProvider(), "connectionType", connectionType != null ? connectionType.name() : null);
	}

	@Override
	public List<String> getAvailablePorts() {
		String lastUsedPort = settings.getLastUsedPort();
		List<String> availablePorts = SerialPortBridge.getAvailablePorts(Constants.BANK);
		if (SystemUtils.IS_OS_LINUX && !availablePorts.contains("/dev/ttyS3")) {
			availablePorts.add("/dev/ttyS3");
		}

		availablePorts.removeIf(s -> SystemUtils.IS_OS_LINUX && !LINUX_PORT.matcher(s).matches());

		if (lastUsedPort != null && availablePorts.indexOf(lastUsedPort) != 0) {    //последний использованный порт переносим в начало списка
			availablePorts.remove(lastUsedPort);
			availablePorts.add(0, lastUsedPort);
		}
		return availablePorts;
	}

	protected void setProperty(Path iniFilePath, String paramName, String paramValue) {
		try {
			log.debug("call setPortProperty(\"{}\", \"{}\", \"{}\")", iniFilePath.toAbsolutePath().normalize(), paramName, paramValue);
			AtomicBoolean paramExists = new AtomicBoolean();
			List<String> props = FileUtils.readLines(iniFilePath.toFile(), getSlipFileCharset()).stream().map(s -> {
				if (StringUtils.startsWithIgnoreCase(s, paramName)) {
					paramExists.set(true);
					return StringUtils.substringBefore(StringUtils.deleteWhitespace(s), "=") + "=" + paramValue;
				}
				return s;
			}).collect(Collectors.toList());
			if (!paramExists.get()) {
				props.add(paramName + "=" + paramValue);
			}
			props.removeIf(s -> StringUtils.trimToNull(s) == null);
			FileUtils.writeLines(iniFilePath.toFile(), getSlipFileCharset(), props);

			log.debug("The following parameters were written to the {}:\n[\n\t{}\n]", iniFilePath.toAbsolutePath().normalize(), String.join(",\n\t", props));
		} catch (IOException e) {
			log.error("Can't set comPort '{}' in property '{}' in file {}", paramValue, CHECKING_SETTINGS_PARAM, iniFilePath.toAbsolutePath().normalize(), e);
			throw new BankConfigException(ResBundleBank.getString("ERROR_CONFIG"));
		}
	}


	private void makeSymlink(ConnectionType connectionType, Path processingFolder, Consumer<String> info) {
		if (connectionType == ConnectionType.USB) {
			try {
				Path symLink = processingFolder.resolve("ttyS99");
				if (Files.exists(symLink)) {
					Path symlinkTarget = Files.readSymbolicLink(symLink);
					if (symlinkTarget.equals(Paths.get("/", "dev", "ttyS99"))) {
						return;
					}
					FileUtils.deleteQuietly(symLink.toFile());
				}
				List<String> ports = SerialPortBridge.getAvailablePorts(Constants.BANK);
				List<String> availablePorts = Arrays.stream(SerialPortList.getPortNames()).filter(ports::contains).collect(Collectors.toList());

				if (availablePorts.remove("/dev/ttyS99")) {
					availablePorts.add(0, "/dev/ttyS99");
				}

				for (String port : availablePorts) {
					Path symLinkSource = Paths.get(port);
					if (Files.exists(symLinkSource)) {
						try {
							info.accept("Поиск терминала\n" + port);
							commandLineService.execCommand("/bin/ln -sf " + symLinkSource.toAbsolutePath() + " " + symLink, processingFolder, 1000L);
							if (runExecutableAndGetResponseData(PRINT_CONTROL).isSuccessful()) {
								String newPort = NixNativeUtils.getInstance().resolveUSBPort(symLinkSource.toString(), USBDeviceType.PINPAD);
								if (newPort == null) {
									Files.delete(symLink);
									continue;
								}
								commandLineService.execCommand("/bin/ln -sf " + newPort + " " + symLink, processingFolder, 1000L);
								return;
							} else {
								Files.delete(symLink);
							}
						} catch (IOException | CommandLineException e) {
							throw new CashException(e);
						}
					} else {
						log.info("Can't to find port {}", symLinkSource);
					}
				}
			} catch (BankOpenPortException e) {
				log.error("Can't make Symlink", e);
				throw e;
			} catch (Exception e) {
				log.error("Can't make Symlink", e);
				throw new BankOpenPortException(ResBundleBank.getString("ERROR_COMMUNICATION"));
			}
		}
	}

	/**
	 * Возвращает сервисные операции для сервисного меню.
	 *
	 * @return operations Список доступных операций.
	 */
	@Override
	public List<? extends BankOperation> getAvailableServiceOperations() {
		return Collections.singletonList(new BankOperation(ResBundleBankSberbank.getString("SERVICE_MENU"), () -> {
			ResponseData responseData = runExecutableAndGetResponseData(SERVICE_MENU);
			return responseData.isSuccessful() ? prepareSlip(logSlipFile(readSlipFile())) : Collections.emptyList();
		}));
	}

	@Override
	public void showTerminalCardReaderReadCardScreen() throws BankException {
		showScreen("TERMINAL_READER_SHOP_LOGO_SCREEN", "TERMINAL_READER_SWIPE_CARD");
	}

	@Override
	public String readCardNumberFromTerminal() throws BankException {
		runExecutable(READ_CARD);
		SberbankResponseData responseData = (SberbankResponseData) parseResponseFile(readResponseFile());
		if (responseData.isSuccessful()) {
			return responseData.getCardNumber();
		}
		return null;
	}

	@Override
	public void activateTerminalCardReader() throws BankException {
		if (activateReader()) {
			showScreen("TERMINAL_READER_SHOP_LOGO_SCREEN", "TERMINAL_READER_SWIPE_CARD");
		}
	}

	@Override
	public void deactivateTerminalCardReader() throws BankException {
		if (deactivateReader()) {
			showScreen("TERMINAL_READER_DEFAULT_SCREEN");
		}
	}

	@Override
	public void eventReadCardIsNotApplied() {
		showScreen("TERMINAL_READER_CARD_NOT_FOUND_SCREEN", "TERMINAL_READER_SWIPE_CARD");
		reactivateReader();
	}

	@Override
	public void eventReadCardIsApplied() {
		showScreen("TERMINAL_READER_CARD_ACCEPTED_SCREEN", "TERMINAL_READER_CARD_ACCEPTED");
		reactivateReader();
	}

	@Override
	public void eventReadCardIsBankCard() {
		showScreen("TERMINAL_READER_BANK_CARD_READ_SCREEN", "TERMINAL_READER_SWIPE_CARD");
		reactivateReader();
	}

	private void reactivateReader() {
		if (deactivateReader() && activateReader()) {
			log.debug("Reader reactivated");
		} else {
			log.error("Error on reactivating reader");
		}
	}

	private boolean activateReader() {
		return activateOrDeactivateReader(OPEN_READER, "activating");
	}

	private boolean deactivateReader() {
		return activateOrDeactivateReader(CLOSE_READER, "deactivating");
	}

	private boolean activateOrDeactivateReader(String command, String message) {
		try {
			ResponseData rd = runExecutableAndGetResponseData(command);
			if (rd.isSuccessful()) {
				return true;
			} else {
				log.error("Error on " + message + " reader");
				return false;
			}
		} catch (BankCommunicationException e) {
			log.error("Error on " + message + " reader", e);
		}
		return false;
	}

	private void showScreen(String... screen) {
		List<String> showScreenCommand = prepareShowScreenCommand(screen);
		if (!showScreenCommand.isEmpty()) {
			try {
				ResponseData rd = runExecutableAndGetResponseData(showScreenCommand);
				if (!rd.isSuccessful()) {
					log.error("Error on show custom message on terminal ({}, {})", rd.getResponseCode(), rd.getMessage());
				}
			} catch (BankCommunicationException e) {
				log.error("Error on show custom message on terminal", e);
			}
		} else {
			log.info("Screen ID and Text not set in config file, no screen will be shown on terminal");
		}
	}

	/**
	 * Получаем из id экрана и текстов для него параметры команды для показа пользовательского сообщения на экране пинпада
	 *
	 * @param screenIDAndText - id экрана и ключи текстов
	 * @return - список параметров команды, с которыми программа запустится из консоли
	 */
	protected List<String> prepareShowScreenCommand(String... screenIDAndText) {
		if (screenIDAndText.length == 0) {
			return new ArrayList<>();
		}
		List<String> parameters = new ArrayList<>();
		parameters.add(SHOW_SCREEN);
		parameters.add(ResBundleBankSberbank.getString(screenIDAndText[0]));

		for (int i = 1; i < screenIDAndText.length; i++) {
			parameters.add(StringUtils.replace(ResBundleBankSberbank.getString(screenIDAndText[i]), " ", "_"));
		}
		return parameters;
	}

	@Override
	public boolean requestTerminalStateIfOffline() {
		return isProcessingConfigured() && requestTerminalStateIfOnline();
	}

	/**
	 * Проверяет наличие исполняемого файла и файла настроек.
	 *
	 * @return - проинициализирован ли плагин
	 */
	@Override
	public boolean isProcessingConfigured() {
		Path executableFile = getExecutableFile();
		if (!executableFile.toFile().exists()) {
			log.error("Executable file ({}) DOES not exist", executableFile);
			return false;
		}

		if (!checkSettingsFileExists()) {
			log.error("Settings file is empty or doesn't exists");
			return false;
		}

		return true;
	}

	@Override
	public Path getProcessing() {
		return Paths.get("banks", "sberbank");
	}

	/**
	 * Проверяет, что файл настроек есть на диске и в нем задан порт
	 *
	 * @return есть ли файл настроек с заданным портом
	 */
	boolean checkSettingsFileExists() {
		try {
			Properties properties = getProperties(getFullPathToProcessingFolder().resolve(SETTINGS_FILE_NAME), SETTINGS_FILE_ENCODING);
			return properties != null && StringUtils.trimToNull(properties.getProperty(CHECKING_SETTINGS_PARAM)) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean requestTerminalStateIfOnline() {
		try {
			runExecutable(PRINT_CONTROL);
			ResponseData responseData = parseResponseFile(readResponseFile());
			if (!responseData.isSuccessful()) {
				log.error("Invalid terminal state ({}, {})", responseData.getResponseCode(), responseData.getMessage());
			}
			return responseData.isSuccessful();
		} catch (Exception e) {
			log.error("Unable to perform terminal state check ({})", e.getMessage());
			return false;
		}
	}

	@Override
	public BankCard getBankCardInfo() throws BankException {
		ResponseData responseData = runExecutableAndGetResponseData(CARD_INFO);
		if (responseData.isSuccessful()) {
			return responseData.getBankCard();
		} else {
			throw new BankAuthorizationException(responseData.getMessage());
		}
	}

	/**
	 * Для показа экрана не на Windows команда записывается во временный скрипт, который и запускается
	 *
	 * @param parameters  Параметры
	 * @param preparedCmd Готовая команда для исполнения
	 * @return Необходимую для исполнения строку
	 */
	@Override
	protected String prepareCommandString(List<String> parameters, String preparedCmd) {
		if (parameters.size() > 2 && SHOW_SCREEN.equals(parameters.get(0)) && !SystemUtils.IS_OS_WINDOWS) {
			log.info("Executable command: {}", preparedCmd);
			File showScreen = new File(getFullPathToProcessingFolder() + "showscreen.sh");
			try {
				FileUtils.writeStringToFile(showScreen, preparedCmd, READER_SCREEN_CHARSET);
				if (showScreen.exists() && !showScreen.setExecutable(true)) {
					log.error("Error on chmod temp executable script");
				}
			} catch (IOException e) {
				log.error("Error on save temp executable script", e);
			}
			return getFullPathToProcessingFolder() + "showscreen.sh";
		}

		if (parameters.size() > 0 && READ_CARD.equals(parameters.get(0))) {
			log.trace("Executable command: {}", preparedCmd);
			return preparedCmd;
		}

		return super.prepareCommandString(parameters, preparedCmd);
	}

	@Override
	public void fillSpecificFields(AuthorizationData ad, ResponseData responseData, SaleData saleData, BankOperationType operationType) {
		ad.setOperationCode(operationType == BankOperationType.SALE ? Long.parseLong(SALE) : Long.parseLong(REFUND));
	}

	@Override
	public void makeSlip(AuthorizationData ad, ResponseData responseData, List<String> rawSlip, BankOperationType operationType) {
		ad.setSlips(prepareSlip(rawSlip));
	}

	/**
	 * Разбивает слип на отдельные чеки по строке окончания чека "======"
	 */
	private List<List<String>> prepareSlip(List<String> rawSlip) {
		List<List<String>> result = new ArrayList<>();
		if (!rawSlip.isEmpty()) {
			boolean filterBlankLinesAfterFirstSlip = false;
			int firstLineOfSlip = 0;
			for (int currentLine = 0; currentLine < rawSlip.size(); currentLine++) {
				if (rawSlip.get(currentLine).contains(getEndOfSlipString())) {
					result.add(rawSlip.subList(firstLineOfSlip, currentLine + 1));
					filterBlankLinesAfterFirstSlip = true;
				} else {
					if (filterBlankLinesAfterFirstSlip && !StringUtils.isBlank(rawSlip.get(currentLine))) {
						if (rawSlip.get(currentLine).startsWith(getSlipDelimiter())) { //Для сбера
							rawSlip.set(currentLine, rawSlip.get(currentLine).substring(1));
						}
						firstLineOfSlip = currentLine;
						filterBlankLinesAfterFirstSlip = false;
					}
				}
			}
			if (result.isEmpty()) {
				result.add(rawSlip);
			}
		}
		return result;
	}

	@Override
	public void actionsOnSuccess(AuthorizationData ad, SaleData originalData, ResponseData responseData, BankOperationType operationType) throws BankException {
		if (ad.getSlips() != null && ad.getSlips().size() == 1 && ad.getSlips().get(0) != null) {
			ad.getSlips().add(new ArrayList<>(ad.getSlips().get(0)));
		}
	}

	@Override
	public List<String> prepareParametersForDailyLog() {
		return Collections.singletonList(CLOSE);
	}

	@Override
	public List<String> prepareExecutableParameters(SaleData saleData, BankOperationType operationType) {
		return Arrays.asList(operationType == BankOperationType.SALE ? SALE : REFUND, saleData.getAmount().toString(), CARD_TYPE_AUTO,
				saleData.getCard() != null && StringUtils.isNotBlank(saleData.getCard().getTrack2()) ? "/t;" + StringUtils.trim(saleData.getCard().getTrack2()) + "?" : CARD_TYPE_AUTO,
				(saleData instanceof RefundData && ((RefundData) saleData).getRefNumber() != null) ? ((RefundData) saleData).getRefNumber() : null);
	}

	private String getEndOfSlipString() {
		return DEFAULT_END_SLIP_STRING;
	}

	private String getSlipDelimiter() {
		return DEFAULT_SLIP_DELIMITER;
	}

	@Override
	public boolean isUseTerminalCardReader() {
		return false;
	}

	@Override
	public String getProvider() {
		return "sberbank";
	}

	@Override
	public String getReadableName() {
		return "Сбербанк";
	}

	@Override
	public boolean isSearchable() {
		return true;
	}
}
