package ru.vallera.viki.touch.daemons;

import java.nio.file.Paths;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.server.crpt.settings.CRPTSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.utils.FTPUtils;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.TimeManager;

/**
 * Sends the marking (CRPT) logs to the FTP server named in crpt.properties (logsFtpHost,
 * logsFtpUser, logsFtpPassword) once a day while sending is switched on in the marked goods
 * settings, and at once on request.
 */
public class CRPTLogsDaemon implements Daemon {

	private static final Logger log = LoggerFactory.getLogger(CRPTLogsDaemon.class);
	private static final Duration INTERVAL = Duration.ofDays(1);

	@Override
	public void start() {
		TimeManager.getBaseManager().addTimeWorker(INTERVAL, CRPTLogsDaemon.class, this::sendLogs);
	}

	public void forceSendLogsToFtp() {
		CoreExecutor.runAsync(this::sendLogs, CRPTLogsDaemon.class);
	}

	private void sendLogs() {
		CRPTSettings settings = SettingsManager.getSettings(CRPTSettings.class);
		SafeConfiguration config = settings.getConfig();
		if (!settings.getUseSendLogsToCRPT()) {
			return;
		}
		String host = config.getString("logsFtpHost", null);
		if (StringUtils.isBlank(host)) {
			log.warn("No FTP server for the CRPT logs (logsFtpHost)");
			return;
		}
		FTPUtils.copyFilesToFtp(StartConstants.LOG, "crpt*", host, config.getString("logsFtpUser", "anonymous"),
				config.getString("logsFtpPassword", ""), Paths.get("crpt"));
	}
}
