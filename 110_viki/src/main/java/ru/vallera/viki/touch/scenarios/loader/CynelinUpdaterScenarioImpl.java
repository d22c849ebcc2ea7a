/*
 * Downloads the updater reported by the update server and launches it, showing progress on a
 * loader screen. executeSynced stores the exit reason, shows the loader at 0%, and calls
 * downloadUpdater and then runUpdater. downloadUpdater takes the first patch, keeps its file
 * inside the downloads folder, and reuses an existing copy whose MD5 matches. runUpdater stops the
 * printer and starts the executable. A timeout on that command switches to service mode; otherwise
 * a restart dialog follows. Any failure while downloading shows a dialog that either completes the
 * scenario or does a soft restart.
 */
package ru.vallera.viki.touch.scenarios.loader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.exception.CheckMD5Exception;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.loader.CynelinUpdaterScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.LoaderInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsUpdate;
import ru.vallera.viki.gwt.entities.loader.LoaderEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.loader.LoaderPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.start.server.exception.ServerUnsuccessfulResponseException;
import ru.cynelin.start.server.update.UpdateProduct;
import ru.cynelin.start.server.update.UpdateServerBridge;
import ru.cynelin.start.server.update.domain.update_list.FileData;
import ru.cynelin.start.server.update.domain.update_list.PatchData;
import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.utils.HTTPManager;

public class CynelinUpdaterScenarioImpl implements CynelinUpdaterScenario {
	private static final Logger log = LoggerFactory.getLogger(CynelinUpdaterScenarioImpl.class);
	
	@UI
	private DialogManager dialogManager;
	@UI
	private LoaderPlaceManager loaderManager;
	
	@Use
	private ShutdownScenario shutDown;
	
	private FiscalPrinter fp;
	private UpdateServerBridge updateService;
	private CommandLine cmd;
	
	/**
	 * Saved by executeSynced so that restart, tryRepeatAgain and the service-mode shutdown can
	 * pass it on from later callbacks.
	 */
	private ExitReason exitReason;
	
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> this.fp = printer);
		VikiBundleManager.getBeanWhenAvailable(UpdateServerBridge.class, useB -> this.updateService = useB);
		VikiBundleManager.getBeanWhenAvailable(CommandLine.class, cl -> cmd = cl);
	}
	
	@Override
	public void executeSynced(ExitReason exitReason) {
		this.exitReason = exitReason;
		// Starts at 0 percent; downloadFile later updates the percent through setPercent.
		LoaderEntity loaderEntity = new LoaderEntity(new LoaderInfo())
				.setPercent(0L)
				.setDescription(V.L("Update.ConfigureCash"));
		
		try {
			loaderManager.showLoader(loaderEntity);
			runUpdater(downloadUpdater(loaderEntity), loaderEntity);
		} catch (Exception e) {
			dialogManager.showDialog(DialogsUpdate.alertUpdateErrorRepeat(
							V.L("Update.UnableToDownload"), e.getMessage(),
							this::skip,
							this::tryRepeatAgain
					)
			);
		}
	}
	
	private void skip() {
		completeScenario();
	}
	
	private void runUpdater(Path exePath, LoaderEntity loaderEntity) {
		// The executable path is wrapped in double quotes before being passed as the command.
		String commandString = "\"" + exePath + "\"";
		try {
			loaderEntity.setDescription(V.L("Update.PrepareToUpdate"));
			// The printer is prepared and stopped before the updater starts. An exception from
			// either call propagates to executeSynced's error dialog.
			fp.prepareForFirmwareUpdate();
			fp.stop();

		    // Не удаётся узнать день окончания установки, а так как процесс в фоне,
			// то идёт идёт моментальный возврат из run, и начинается обновление,
		    // хотя обновления подтянулись/установились не до конца
			loaderEntity.setDescription(V.L("Update.Install"));
			// The wait passed is Duration.ofSeconds(1).toMillis(), that is 1000 ms.
			cmd.execCommand(commandString, exePath.getParent(), Duration.ofSeconds(1).toMillis());
		} catch (CommandLineException e) {
			// A timeout is handled as the updater having started: the code logs it and switches to
			// service mode with the saved exit reason, skipping the completion dialog. Any other
			// CommandLineException is only logged.
			if (e.getCause() != null && e.getCause() instanceof TimeoutException) {
				log.info("Run updater {} and close", commandString);
				shutDown.serviceModeNow(exitReason);
				return;
			} else {
				log.error("Error on run updater", e);
			}
		}
		// Reached when the command returns within the wait or fails without a timeout; its button
		// calls restartNow.
		dialogManager.showDialog(DialogsUpdate.updateComplete(
				V.L("Update.InstallComplete"),
				V.L("Update.Restart"),
				this::restart
		));
	}
	
	private void restart() {
		shutDown.restartNow(exitReason);
	}
	
	private void tryRepeatAgain() {
		shutDown.softRestartNow(exitReason);
	}
	
	private boolean isAlreadyDownloaded(Path exePath, String md5) {
		// A missing file or one whose MD5 does not match means the updater must be downloaded
		// again.
		return Files.exists(exePath) && HTTPManager.checkMD5Quietly(md5, exePath);
	}
	
	private Path downloadUpdater(LoaderEntity loaderEntity) throws Exception {
		PatchResponseData updateResponse;
		try {
			// Server unavailability and unsuccessful responses are turned into localized messages
			// for the error dialog.
			updateResponse = updateService.getCynelinUpdaterUpdate();
		} catch (ServerUnavailableException e) {
			throw new Exception(V.L("Update.ConnectionError"));
		} catch (ServerUnsuccessfulResponseException e) {
			throw new Exception(V.L("Update.ServerUnavailable"));
		}
		
		// An empty patch list is reported with the same message as a path that escapes the folder.
		if (updateResponse.getPatches().isEmpty()) {
			throw new Exception(V.L("Update.FileUnavailable"));
		}
		
		// Only the first patch is used; any further patches are ignored.
		PatchData update = updateResponse.getPatches().get(0);
		FileData updateFile = update.getFile();
		
		Path updaterDir = StartConstants.DOWNLOADS_CATALOG
				.resolve(UpdateProduct.CYNELIN_UPDATER.getProduct())
				.toAbsolutePath()
				.normalize();
		// The file name joins the product name, an underscore, the server-supplied path and
		// ".exe", and is then normalized. A path such as "x/../../y" turns "D/P/P_x/../../y.exe"
		// into "D/y.exe", outside updaterDir "D/P".
		Path exePath = updaterDir
				.resolve(UpdateProduct.CYNELIN_UPDATER.getProduct() + "_" + update.getFile().getPath() + ".exe")
				.toAbsolutePath()
				.normalize();
		
		// Rejects any normalized path that leaves updaterDir, and the directory itself, before
		// anything is created or written.
		if (!exePath.startsWith(updaterDir) || exePath.equals(updaterDir)) {
			log.error("Update file path {} is outside of {}", exePath, updaterDir);
			throw new Exception(V.L("Update.FileUnavailable"));
		}
		
		// Creating the parent directories first also covers the case where the server path adds
		// subfolders.
		Files.createDirectories(exePath.getParent());
		
		if (isAlreadyDownloaded(exePath, updateFile.getMd5())){
			return exePath;
		}
		
		try {
			loaderEntity.setDescription(V.L("Update.Download"));
			HTTPManager.downloadFile(
					exePath,
					updateFile.getSize(),
					updateFile.getMd5(),
					updateFile.getUrl(),
					loaderEntity::setPercent
			);
		} catch (Exception e) {
			log.error("Download cynelin updater error", e);
			// A file that fails the MD5 check is deleted. If deletion fails, that is only logged
			// and the download error is still raised.
			if (e instanceof CheckMD5Exception) {
				try {
					Files.deleteIfExists(exePath);
				} catch (IOException ioException) {
					log.warn("Delete {} error", exePath, ioException);
				}
			}
			// Rewrapped with only the message, which executeSynced shows in its dialog.
			throw new Exception(e.getMessage());
		}

		return exePath;
	}
}
