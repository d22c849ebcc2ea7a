/*
 * Takes a UTM update descriptor and ends the scenario either with the path of a local distributive
 * or with a void result. A null update produces an alert. A local file with the same name and a
 * matching MD5 is reused without downloading. A file name matching
 * UTMInstallDaemon.DEBUG_UTM_PATTERN is downloaded, and any other name triggers a
 * deprecated-version alert. Downloads go first to the downloads catalog and are moved into the
 * exchange catalog only after downloadFile returns. Every alert completes the scenario from its
 * close action.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.utm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.exception.CheckMD5Exception;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmDownloadScenario;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.UTMInstallDaemon;
import ru.cynelin.start.server.update.domain.UpdateBaseResponseData;
import ru.cynelin.start.server.update.domain.utm.UtmUpdateResponseData;
import ru.cynelin.utils.HTTPManager;

public class UtmDownloadScenarioImpl  implements UtmDownloadScenario{

	private static final Logger log = LoggerFactory.getLogger(UtmDownloadScenarioImpl.class);

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(UtmUpdateResponseData update) {
		// Computed before the try so the catch block can still complete with it; it is null when
		// the update is null or no local file matches.
		Path existentUTMPath = getUtmPath(update);
		try {
			if (update == null) {
				dialogManager.showDialog(DialogsEgais.alertUnableToDownloadUTM(V.L("Settings.UTM.Update.Absent"), this::completeScenarioVoidResult));
			} else {
				if (isAlreadyDownloaded(existentUTMPath, update)) {
					completeScenario(existentUTMPath);
				} else {
					// only distributives matching the supported version pattern are downloaded
					if (UTMInstallDaemon.DEBUG_UTM_PATTERN.matcher(update.getFileName()).matches()) {
						onDownload(update);
					} else {
						dialogManager.showDialog(DialogsEgais.alertUnableToDownloadUTM(V.L("Settings.Egais.Version.Deprecated", update.getFileName()), this::completeScenarioVoidResult));
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// An unexpected failure completes with the existing local path, which may be null,
			// whereas the other alerts complete with a void result.
			dialogManager.showDialog(DialogsEgais.alertUnableToDownloadUTM(e.getMessage(), () -> completeScenario(existentUTMPath)));
		}
	}

	private boolean isAlreadyDownloaded(Path existentUTMPath, UtmUpdateResponseData utmData) {
		// The checks short-circuit, so the MD5 is checked only when a local path exists and its
		// file name equals the update's file name exactly.
		return existentUTMPath != null
				&& existentUTMPath.getFileName().equals(Paths.get(utmData.getFileName()))
				&& HTTPManager.checkMD5Quietly(utmData.getMd5(), existentUTMPath);
	}

	private Path getUtmPath(UtmUpdateResponseData update) {
		if (update == null) {
			return null;
		}
		// If the daemon is absent, the empty list makes the result null. The name match here
		// ignores case.
		return DaemonManager.getDaemon(UTMInstallDaemon.class)
			.map(d -> d.getUtmDistribs(StartConstants.EXCHANGE_CATALOG))
			.orElse(Collections.emptyList()).stream()
			.filter(p -> StringUtils.equalsIgnoreCase(p.getFileName().toString(), update.getFileName()))
			.findAny().orElse(null);
	}

	private void onDownload(UpdateBaseResponseData data) {
		// The spinner entity is kept so the download progress callback can update its percent.
		SpinnerEntity entity = new SpinnerEntity(new TextInfo(V.L("Settings.UTM.Update")));
		Path utmPath = StartConstants.EXCHANGE_CATALOG.resolve(data.getFileName());
		dialogManager.showSpinner(entity);
		// The temporary file takes the same name inside the downloads catalog.
		Path tmpFile = StartConstants.DOWNLOADS_CATALOG.resolve(utmPath.getFileName());
		try {
			HTTPManager.downloadFile(tmpFile, data.getSize(), data.getMd5(), data.getUrl(), entity::setPercent);
			// REPLACE_EXISTING overwrites a same-named file already in the exchange catalog.
			Files.move(tmpFile, utmPath, StandardCopyOption.REPLACE_EXISTING);
			completeScenario(utmPath);
		} catch(Exception e) {
			log.error("Download UTM update error", e);
			// The temporary file is deleted only on an MD5 mismatch, so a download that failed
			// verification is not left behind; other failures leave it in place.
			if(e instanceof CheckMD5Exception) {
				try {
					Files.deleteIfExists(tmpFile);
				} catch(IOException e1) {
					log.warn("Delete " + tmpFile + " error", e1);
				}
			}
			// After a download failure the scenario ends with a void result, not a path.
			dialogManager.showDialog(DialogsEgais.alertUnableToDownloadUTM(e.getMessage(), this::completeScenarioVoidResult));
		}
		
	}

}
