/*
 * Queries and controls the Windows service named by SERVICE_NAME through command-line tools run by
 * a shared CommandLine bean. getServiceState parses wmic output into a ServiceState. stopService
 * and startService issue NET STOP or NET START and poll that state once a second for up to ten
 * minutes, and restartService chains them with a pause; the connector calls it when the driver
 * reports error code 616. detectPort separately looks up a COM port from device names, and command
 * failures are logged rather than thrown.
 */
package ru.vallera.pos.fiscalprinter.mercury.connector;

import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public class MercuryDetector {

	static final String SERVICE_NAME = "VT_inecrman";

	private static final Logger LOG = LoggerFactory.getLogger(MercuryDetector.class);
	private static final CommandLine commandLine = VikiBundleManager.getBean(CommandLine.class);

	/**
	 * Time limit in milliseconds for each NET STOP or NET START command; the polling that follows
	 * has its own ten-minute limit.
	 */
	private static final long TIMEOUT = 60_000;
	/**
	 * Asks wmic for the service's State and StartMode as key=value lines, with findstr keeping
	 * only lines that contain those keys.
	 */
	private static final String SERVICE_STATUS = "wmic service where (name=\"" + SERVICE_NAME + "\") get State,StartMode /value | findstr \"StartMode= State=\"";

	/**
	 * wmic запрос возвращает строки следующего вида для устройств с VID_FFFF, у которых есть COM-порт
	 * <pre>
	 * Name=Lenovo Ultraport IGX Convertible Cradle (COM5)
	 * Name=BigName Ultra BigPort 121 Cradle (COM6)
	 * </pre>
	 *
	 * Берётся первая строка, содержащая "(COM", и из неё извлекается текст в скобках.
	 *
	 * @param configPort порт из конфигурации
	 * @param detectTimeout таймаут на выполнение
	 * @return найденный порт или порт из конфигурации, если порт не найден
	 */
	public static String detectPort(String configPort, long detectTimeout) {
		String port = configPort;
		try {
			// The first line containing "(COM", matched ignoring case, yields the text inside its
			// first parentheses; with no such line, or on a CommandLineException, configPort is
			// returned.
			port = commandLine.execCommand("wmic Path CIM_LogicalDevice where \"DeviceID like '%VID_FFFF%' and Name like '%(COM%)%'\" get Name /value", detectTimeout)
					.stream()
					.filter(s -> StringUtils.containsIgnoreCase(s, "(COM"))
					.map(s -> StringUtils.substringBetween(s, "(", ")"))
					.findFirst()
					.orElse(configPort);
		} catch (CommandLineException e) {
			LOG.warn("Can't detect MERCURY port", e);
		}
		return port;
	}

	/**
	 * Takes the value after the first line starting with "State=", ignoring case; no such line or
	 * a failed command gives ABSENT.
	 */
	public static ServiceState getServiceState() {
		try {
			return commandLine.execCommand(SERVICE_STATUS)
					.stream()
					.filter(s -> StringUtils.startsWithIgnoreCase(s, "State="))
					.map(s -> StringUtils.substringAfter(s, "State="))
					.map(ServiceState::fromString)
					.findFirst()
					.orElse(ServiceState.ABSENT);
		} catch (CommandLineException e) {
			LOG.error(e.getMessage(), e);
			return ServiceState.ABSENT;
		}
	}

	private static void stopService() {
		try {
			// An already stopped service is left alone, so NET STOP is sent only when needed.
			if (getServiceState() == ServiceState.STOPPED) {
				return;
			}
			commandLine.execCommand("NET STOP " + SERVICE_NAME, TIMEOUT);

			Timer startTime = Timer.of(Duration.ofMinutes(10));
			while (getServiceState() != ServiceState.STOPPED) {
				ThreadUtils.sleep(Duration.ofSeconds(1));
				if (startTime.isExpired()) {
					// The timeout is raised as a CommandLineException, so the same catch logs it
					// and the caller is not told the stop failed.
					throw new CommandLineException(SERVICE_NAME + " not stopped in 10 minutes. Current state is " + getServiceState().toString(), 0);
				}
			}
		} catch (CommandLineException e) {
			LOG.warn("Can't stop {}", SERVICE_NAME, e);
		}
	}

	public static void startService() {
		try {
			commandLine.execCommand("NET START " + SERVICE_NAME, TIMEOUT);
			Timer startTime = Timer.of(Duration.ofMinutes(10));
			while (getServiceState() != ServiceState.RUNNING) {
				ThreadUtils.sleep(Duration.ofSeconds(1));
				if (startTime.isExpired()) {
					throw new CommandLineException(SERVICE_NAME + " not started in 10 minutes. Current state is " + getServiceState().toString(), 0);
				}
			}
		} catch (CommandLineException e) {
			LOG.warn("Can't start {}", SERVICE_NAME, e);
		}
	}

	/**
	 * Because both steps swallow their failures, this returns normally even if the service never
	 * reaches RUNNING.
	 */
	public static void restartService(Duration intervalBetween) {
		stopService();
		ThreadUtils.sleep(intervalBetween);
		startService();
	}
}
