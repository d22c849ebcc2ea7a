/*
 * Base class for bank plugins that drive an external executable and exchange data with it through
 * files. For sale, refund or reversal, makeTransaction takes parameters from the subclass, deletes
 * old response and slip files, and runs the executable through CommandLineService in the
 * processing folder. It then reads and deletes the response file, parses it with the configured
 * ResponseData, and fills an AuthorizationData. Finally it reads the slip and calls the success or
 * fault hook. Before any operation, subclasses must set the executable, the response and slip
 * paths, both charsets and the ResponseData parser, and start must have supplied
 * commandLineService.
 */
package ru.vallera.pos.bank.filebased;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.AbstractBankPluginImpl;
import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankAuthorizationException;
import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.vallera.pos.bank.exception.BankConfigException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.Timer;

public abstract class AbstractFileBasedBank extends AbstractBankPluginImpl {
	private static final Logger log = LoggerFactory.getLogger(AbstractFileBasedBank.class);
	
	protected CommandLineService commandLineService;
	
	private Path executableFile;
	private Path responseFile;
	private String responseFileCharset;
	private Path slipFile;
	private String slipFileCharset;
	private ResponseData responseData;

	private final Duration FILE_READ_TIMEOUT = Duration.ofMillis(500);

	private Path fullPathToProcessingFolder;

	public void start() throws CashException {
		// The callback assigns the field. While it is still null, the chmod in setExecutableFile
		// falls into its catch, and process runs end in BankCommunicationException through the
		// generic catch in startProcessWithTimeout.
		VikiBundleManager.getBeanWhenAvailable(CommandLineService.class, s -> commandLineService = s);
	}
	
	public boolean isProcessingConfigured() {
		// Requires setExecutableFile to have been called; a null path throws NullPointerException
		// here.
		if (executableFile.toFile().exists()) {
			return true;
		} else { 
			log.error("Executable file ({}) DOES not exist", executableFile);
			return false;
		}
	}
	@Override
	public boolean requestTerminalStateIfOnline() {
		return true;
	}

	@Override
	public boolean requestTerminalStateIfOffline() {
		return isProcessingConfigured();
	}
	
	/**
	 * The availability of a possibility for running reversal. 
	 * Could be overwritten in the inheritor.
	 */
	public boolean canBeProcessedAsReversal(ReversalData reversalData) {
		return true;
	}

	@Override
	public AuthorizationData reversal(ReversalData rd, Consumer<String> listener) throws BankException {
		// A null or rejected reversal is sent to refund. For null data, the refund then fails in
		// verifySaleData with an UNKNOWN_ERROR BankException.
		if (rd == null || !canBeProcessedAsReversal(rd)) {
			log.info("Operation REVERSAL cannot be processed. REFUND will be processed instead of.");
			return refund(rd, listener);
		} 
		
		return makeTransaction(rd, BankOperationType.REVERSAL);
	}
	@Override
	public AuthorizationData refund(RefundData rd, Consumer<String> listener) throws BankException {
		return makeTransaction(rd, BankOperationType.REFUND);
	}
	@Override
	public AuthorizationData sale(SaleData saleData, Consumer<String> listener) throws BankException {
		return makeTransaction(saleData, BankOperationType.SALE);
	}
	
	/**
	 * The order matters. Common fields are filled before specific ones, so a subclass can
	 * overwrite them. The slip is read after the response because runExecutable deleted both
	 * beforehand. The fault hook runs before BankAuthorizationException carries the filled
	 * AuthorizationData to the caller.
	 */
	private AuthorizationData makeTransaction(SaleData saleData, BankOperationType operationType) throws BankException {
		
		log.info("Operation {} will be processed", operationType);
		
		verifySaleData(saleData);
		
		// This local shadows the responseData field; the field is only the parser that produces
		// it.
		ResponseData responseData = runExecutableAndGetResponseData(prepareExecutableParameters(saleData, operationType));
		AuthorizationData ad = new AuthorizationData();
		fillCommonFields(ad, saleData, responseData, operationType);
		log.debug("fillCommonFields finished");
		
		fillSpecificFields(ad, responseData, saleData, operationType);
		log.debug("fillSpecificFields finished");
		
		// A missing or unreadable slip gives an empty list here, so makeSlip must accept an empty
		// slip.
		makeSlip(ad, responseData, logSlipFile(readSlipFile()), operationType);
		log.debug("makeSlip finished");
		
		if (ad.isStatus()) {
			actionsOnSuccess(ad, saleData, responseData, operationType);
			log.info("Operation {} successful", operationType);
			return ad;
		} else {
			actionsOnFault(ad, saleData, responseData, operationType);
			log.info("Operation {} failed ({}, {})",operationType , ad.getResponseCode(), ad.getMessage());
			throw new BankAuthorizationException(ad);
		}
		
	}

	private void verifySaleData(SaleData saleData) throws BankException {
		if (saleData == null) {
			log.error("It seems impossible but sale data is NULL. No way to perform the operation");
			throw new BankException(ResBundleBank.getString("UNKNOWN_ERROR"));
		}
	}

	/**
	 * The amount comes from the request rather than the response, and the date from the Now clock,
	 * not from the executable.
	 */
	private void fillCommonFields(AuthorizationData ad, SaleData saleData, ResponseData responseData, BankOperationType operationType) {
		ad.setDate(DateConverters.toDate(Now.zonedDateTime()));
		ad.setOperationType(operationType);
		ad.setAmount(saleData.getAmount());			
		ad.setAuthCode(responseData.getAuthCode());
		ad.setResponseCode(responseData.getResponseCode());
		ad.setMessage(responseData.getMessage());
		ad.setCard(responseData.getBankCard());
		ad.setTerminalId(responseData.getTerminalId());
		ad.setRefNumber(responseData.getRefNumber());
		ad.setStatus(responseData.isSuccessful());
	}

	/**
	 * The fields in {@link AuthorizationData} that really differ for various banks.
	 * If you need in another special filed just add it
	 */
	public abstract void fillSpecificFields(AuthorizationData ad, ResponseData responseData, SaleData saleData, BankOperationType operationType);

	/**
	 * The way to form a slip for a successful or unsuccessful transaction 
	 */
	public abstract void makeSlip(AuthorizationData ad, ResponseData responseData, List<String> slip, BankOperationType operationType);
	
	/**
	 * Actions that have to be performed after successful transaction. 
	 * Could be not empty only in the inheritor.
	 */
	public void actionsOnSuccess(AuthorizationData ad, SaleData originalData, ResponseData responseData, BankOperationType operationType) throws BankException {}

	/**
	 * Actions that have to be performed after failed transaction. 
	 * Could be not empty only in the inheritor.
	 */
	public void actionsOnFault(AuthorizationData ad, SaleData originalData, ResponseData responseData, BankOperationType operationType) throws BankException {}

	@Override
	public List<List<String>> dailyLog(Consumer<String> messageListener) throws BankException {
		// The slip is read, and so deleted, whether or not the response reports success. On
		// success it is returned as a single-element list.
		ResponseData responseData = runExecutableAndGetResponseData(prepareParametersForDailyLog());
		List<String> result = logSlipFile(readSlipFile());
		if (responseData.isSuccessful()) {
			log.info("Daily log operation successful");
			return Collections.singletonList(result);
		} else {
			log.info("Daily log operation failed");
			throw new BankAuthorizationException(responseData.getMessage());
		}
  }
  
  public abstract List<String> prepareParametersForDailyLog();

	protected synchronized void runExecutable(String... parameters) throws BankCommunicationException {
		runExecutable(Arrays.asList(parameters), 0);
	}
	
	/**
	 * Override point for subclasses to adjust the command before it runs. The default only logs it
	 * and returns it unchanged.
	 */
	protected String prepareCommandString(List<String> parameters, String preparedCommand) {
		log.info("Executable command: {}", preparedCommand);
		return preparedCommand;
	}

	/**
	 * Old files are deleted first so that a previous run's output cannot be taken for this run's.
	 * Blank parameters are dropped and the rest trimmed and joined with single spaces. Example:
	 * executable "pay" with parameters ["1", " 1000 ", ""] gives "pay 1 1000".
	 */
	public synchronized void runExecutable(List<String> parameters, long timeout) throws BankCommunicationException {
		deleteResponseFiles();
		
		String command =  Stream.concat(Stream.of(getExecutableFile().toString()), parameters.stream())
							.filter(StringUtils::isNotBlank)
							.map(StringUtils::trim)
							.collect(Collectors.joining(" "));
		startProcessWithTimeout(prepareCommandString(parameters, command), timeout);
	}

	protected void deleteResponseFiles() {
		deleteFile(getResponseFile());
		deleteFile(getSlipFile());
	}

	/**
	 * A normal finish is treated as exit code 0, and a CommandLineException supplies its own exit
	 * code. Either way writeResponseFile guarantees that a response file exists for parsing. Any
	 * other failure, including one thrown from writeResponseFile(0), becomes an EXECUTION_ERROR
	 * BankCommunicationException.
	 */
	private void startProcessWithTimeout(String commandString, long timeout) throws BankCommunicationException {
		try {
			commandLineService.execCommand(commandString, getFullPathToProcessingFolder(), timeout);
			writeResponseFile(0);
		} catch (CommandLineException e) {
			writeResponseFile(e.getExitCode());
		} catch (Exception e) {
			log.error("Error processing executable", e);
			throw new BankCommunicationException(ResBundleBank.getString("EXECUTION_ERROR"));
		}
	}
	
	/** 
	 * Если файл ответа отсутствует, создадим файл с тем же названием
	 * и записываем в него код ошибки возврата от исполняемого файла
	 */
	private void writeResponseFile(int exitCode) {

		// A response file written by the executable is kept as is. Only when it is absent is a
		// substitute created, so parsing follows one path in both cases.
		if (Files.exists(getResponseFile())) {
			return;
		}
					
		String responseFile = getResponseFile().getFileName().toString();
					
		log.warn("File \"{}\" is absent. Make own file \"{}\" with error code {}", responseFile, responseFile,  exitCode);
		try {
			FileUtils.writeStringToFile(getResponseFile().toFile(), getCodeFromExitCode(exitCode),
												  Charset.forName(getResponseFileCharset()), false);
		} catch (IOException e1) {
			log.error("Error processing executable", e1);
			throw new BankCommunicationException(ResBundleBank.getString("EXECUTION_ERROR"));
		}
	}

	/**
	 * Default content of the substitute response file. Example: exit code 3 produces a file
	 * containing "3". Subclasses override this to match their parser's format.
	 */
	protected String getCodeFromExitCode(int exitCode) {
		return String.valueOf(exitCode);
	}

	public synchronized ResponseData runExecutableAndGetResponseData(List<String> parameters) throws BankCommunicationException {
		return runExecutableAndGetResponseData(parameters, 0);
	}

	public synchronized ResponseData runExecutableAndGetResponseData(List<String> parameters, long timeout) throws BankCommunicationException {
		runExecutable(parameters, timeout);
		return parseResponseFile(readResponseFile()).logResponseFile();
	}

	protected ResponseData parseResponseFile(List<String> responseFile) {
		// The same configured ResponseData instance is used for each call; setResponseData must
		// have been called first.
		return responseData.parseResponseFile(responseFile); 
	}

	protected synchronized ResponseData runExecutableAndGetResponseData(String... parameters) throws BankCommunicationException {
		return runExecutableAndGetResponseData(Arrays.asList(parameters));
	}

	/**
	 * Returns false both when the file did not exist and when deletion failed; only the failure is
	 * logged.
	 */
	protected boolean deleteFile(Path file) {
		try {
			log.trace("Deleting file ({})", file);
			return Files.deleteIfExists(file);
		} catch (Exception e) {
			log.warn("Unable to delete file ({}) due to {}", file, e.getMessage());
		}
		return false;
	}
	
	protected List<String> logSlipFile(List<String> response) {
		log.info("Slip file:\n{}", StringUtils.join(response, '\n'));
		return response;
	}

	protected List<String> readFileAndDelete(Path file, String fileCharset) throws IOException {
		log.trace("Reading file ({})", file);
		
		// Polls every 100 ms for up to 500 ms for the file to appear. If it never does, readLines
		// still runs and throws FileNotFoundException, which callers translate.
		Timer startTime = Timer.of(FILE_READ_TIMEOUT);
		boolean isAppeared = true;
		
		while (!Files.exists(file)) {
			if (startTime.isExpired()) {
				isAppeared = false;
				break;
			}
			ThreadUtils.sleep(100);
		}
		
		if (isAppeared) {
			log.trace("File appeared in {}", startTime.getElapsedTimeAsString());
		}

		List<String> fileData = FileUtils.readLines(file.toFile(), fileCharset);
		// The file is deleted after reading so the next run cannot reread it; failure to delete is
		// only logged.
		if (!deleteFile(file)) log.warn("Unable to delete file after reading ({})", file);
		return fileData;
	}

	/**
	 * Both a missing and an unreadable response file end in the same RESPONSE_FILE_NOT_FOUND
	 * exception, because the operation cannot continue without a response.
	 */
	public List<String> readResponseFile() throws BankCommunicationException {
		try {
			return readFileAndDelete(getResponseFile(), getResponseFileCharset());
		} catch (FileNotFoundException e) {
			log.error("Response file (" + getResponseFile() + ") not found");
			throw new BankCommunicationException(ResBundleBank.getString("RESPONSE_FILE_NOT_FOUND"));
		} catch (Exception e) {
			log.warn("Unable to read response file (" + getResponseFile() + ")", e);
			throw new BankCommunicationException(ResBundleBank.getString("RESPONSE_FILE_NOT_FOUND"));
		}
	}
	
	/**
	 * The slip is optional: any read failure is logged and an empty mutable list is returned.
	 */
	public List<String> readSlipFile() {
		try {
			return readFileAndDelete(getSlipFile(), getSlipFileCharset());
		} catch (FileNotFoundException e) {
			log.warn("Slip file (" + getSlipFile() + ") not found");
		} catch (Exception e) {
			log.warn("Unable to read slip file (" + getSlipFile() + ")", e);
		}
		
		return new ArrayList<>();
	}
	
	public abstract List<String> prepareExecutableParameters(SaleData saleData, BankOperationType operationType);

	public Path getExecutableFile() {
		return executableFile;
	}

	protected void setExecutableFile(Path executableFile) {
		this.executableFile = executableFile;
		try {
			// On Linux the file is marked executable so it can be run. This uses
			// commandLineService, so it must be called after start has supplied the service; a
			// failure is only logged.
			if (SystemUtils.IS_OS_LINUX) {
				commandLineService.execCommand("chmod +x "+ executableFile);
			}
		} catch (Exception e) {
			log.warn("Can't set executable rights to " + executableFile, e);
		}
	}

	protected Path getResponseFile() {
		return responseFile;
	}

	protected void setResponseFile(Path responseFile) {
		this.responseFile = responseFile;
	}

	protected String getResponseFileCharset() {
		return responseFileCharset;
	}

	protected void setResponseFileCharset(String responseFileCharset) {
		this.responseFileCharset = responseFileCharset;
	}

	protected Path getSlipFile() {
		return slipFile;
	}

	protected void setSlipFile(Path slipFile) {
		this.slipFile = slipFile;
	}
	
	protected String getSlipFileCharset() {
		return slipFileCharset;
	}
	
	/**
	 * Sets one charset for both the slip and the response file.
	 */
	protected void setSlipAndResponseFileCharset(String slipAndResponseFileCharset) {
		this.slipFileCharset = slipAndResponseFileCharset;
		this.responseFileCharset = slipAndResponseFileCharset;
	}

	protected void setSlipFileCharset(String slipFileCharset) {
		this.slipFileCharset = slipFileCharset;
	}

	public void setResponseData(ResponseData responseData) {
		this.responseData = responseData;
	}
	
	public abstract Path getProcessing();

	protected Path getFullPathToProcessingFolder() {
		// Computed once and cached, so later changes to getProcessing or user.dir are ignored.
		// Every non-Windows OS uses the "linux_arm" subfolder.
		if (fullPathToProcessingFolder == null) {
			fullPathToProcessingFolder = Paths
										.get(System.getProperty("user.dir"))
										.resolve(getProcessing())
										.resolve(SystemUtils.IS_OS_WINDOWS ? "windows" : "linux_arm");
		}
		return fullPathToProcessingFolder;
	}
	
	/**
	 * Return full path to folder with backups of config files
	 */
	protected Path getBackupFolder() {
		return Constants.CONFIG_BACKUP_DIR.resolve(getProcessing())
								.resolve(SystemUtils.IS_OS_WINDOWS ? "windows" : "linux_arm");
	}
	
	/**
	 * Loads the file into a new Properties object. A missing file, a bad charset name or any read
	 * error ends in an ERROR_CONFIG BankConfigException, so a null result is never returned.
	 */
	public Properties getProperties(Path iniFile, String charset) throws BankConfigException {
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(FileUtils.readFileToString(iniFile.toFile(), charset)));
			return properties;
		} catch (FileNotFoundException e) {
			log.error("Bank executable configuration file (" + iniFile + ") not found");
		} catch (Exception e) {
			log.error("Unable to read bank executable configuration file (" + iniFile + ")", e);
		}
		throw new BankConfigException(ResBundleBank.getString("ERROR_CONFIG"));
	}
	
	

}
