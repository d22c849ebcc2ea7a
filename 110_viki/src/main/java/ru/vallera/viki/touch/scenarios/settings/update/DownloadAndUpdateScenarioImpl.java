/*
 * Downloads the update files listed in a patch response into the download catalog, checks each
 * file's MD5, moves the files into the product's install path, runs the product's post-download
 * step and then soft-restarts with READY_TO_UPDATE. Progress and step descriptions go to a reused
 * downloader UI entity. If the files are already downloaded, the download is skipped and only the
 * move and restart run. The first download failure in a run triggers a silent retry with a freshly
 * requested patch list. Later failures show a dialog that lets the user cancel or repeat. The
 * counter field, shared between doDownload, showError and repeatDownload, tracks attempts.
 */
package ru.vallera.viki.touch.scenarios.settings.update;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;

import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.exception.CheckMD5Exception;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.settings.update.DownloadAndUpdateScenario;
import ru.vallera.viki.core.scenarios.settings.update.RemoteUpdateParameters;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.UpgradeDownloaderInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsUpdate;
import ru.vallera.viki.gwt.entities.settings.UpgradeDownloaderEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.common.UpgradeDownloaderPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.semver.Version;
import ru.cynelin.start.server.statistics.StatisticsServerBridge;
import ru.cynelin.start.server.update.UpdateProduct;
import ru.cynelin.start.server.update.UpdateServerBridge;
import ru.cynelin.start.server.update.domain.update_list.FileData;
import ru.cynelin.start.server.update.domain.update_list.PatchData;
import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.utils.HTTPManager;

public class DownloadAndUpdateScenarioImpl implements DownloadAndUpdateScenario {
    private static final Logger log = LoggerFactory.getLogger(DownloadAndUpdateScenarioImpl.class);

    /**
     * Set from the parameters on each run and replaced by a fresh list in repeatDownload.
     */
    private PatchResponseData responseData;
    /**
     * Progress offset in percent, the combined share of the files already processed in the current
     * startDownload pass.
     */
    private double start;
    /**
     * Attempt counter. It is reset to 0 before each fresh download and incremented in doDownload
     * and repeatDownload; showError treats the value 1 as the first failure.
     */
    private int counter;
    // Сервер обновлений
    private UpdateServerBridge updateServer;
    private StatisticsServerBridge statisticsServer;
    // UI
    private UpgradeDownloaderEntity ui;

    @Use
    private ShutdownScenario shutdown;

    @UI
    private StatusManager statusManager;
    @UI
    private DialogManager dialogManager;
    @UI
    private UpgradeDownloaderPlaceManager upgradeDownloaderPlaceManager;

    // Продукт, который обновляем
    private UpdateProduct updateProduct;
    private Version updateVersion;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(UpdateServerBridge.class, server -> updateServer = server);
        VikiBundleManager.getBeanWhenAvailable(StatisticsServerBridge.class, it -> statisticsServer = it);
    }

    @Override
    public void executeSynced(RemoteUpdateParameters params) {
        updateProduct = params.getUpdateProduct();
        updateVersion = params.getUpdateVersion();
        responseData = params.getPatchData();

        // The entity is created once and reused. On later runs, progress is set back to -1, the
        // same value writeUpdateStatus sets before installing.
        if (ui == null) {
            ui = new UpgradeDownloaderEntity(new UpgradeDownloaderInfo(V.L("Settings.RemoteUpdate.DownloadTitle")).setInitDescription(V.L("Common.WaitPlease")));
        } else {
            ui.setProgress(-1);
            ui.setDescription(V.L("Common.WaitPlease"));
        }

        // This path neither shows the downloader screen nor adds the in-progress status. An
        // IOException from moving files opens an error dialog that completes the scenario.
        if (params.isAlreadyDownloaded()) {
            try {
                writeUpdateStatus();
                shutdown.softRestart(ExitReason.READY_TO_UPDATE);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                dialogManager.showDialog(
                    DialogsUpdate.alertConnectionError(V.L("Settings.RemoteUpdate.Error.RequestUpdates"), e.getMessage(), this::completeScenario)
                );
            }
        } else {
            // The in-progress status added here is removed in completeScenarioVoidResult.
            statusManager.clearAllStatuses();
            statusManager.addStatus(InfoStatusItem.REMOTE_UPDATE_IN_PROGRESS);

            // Reset so that the first failure of this run gets the silent retry.
            counter = 0;
            upgradeDownloaderPlaceManager.showUpgradeDownloader(ui);
            doDownload();
        }
    }


    @Override
    public void completeScenarioVoidResult() {
        // The status is removed before completing, so it does not stay shown after a cancel.
        statusManager.removeStatus(InfoStatusItem.REMOTE_UPDATE_IN_PROGRESS);
        completeScenario(null);
    }

    private void doDownload() {
        try {
            // The first call in a run makes counter 1.
            counter++;
            startDownload();
            writeUpdateStatus();  // Переносит скачанные файлы и готовит установку
            // The restart is reached only if every file downloaded, passed the MD5 check and was
            // moved.
            shutdown.softRestart(ExitReason.READY_TO_UPDATE);
        } catch (FileNotFoundException e) {
            log.error("Exception on doDownload", e);
            showError(V.L("Settings.RemoteUpdate.Error.FileNotFound"), e.getMessage());
        } catch (ClientProtocolException e) {
            log.error("Exception on doDownload", e);
            showError(V.L("Settings.RemoteUpdate.Error.Download"), e.getMessage());
        } catch (IOException e) {
            log.error("Exception on doDownload", e);
            showError(V.L("Settings.RemoteUpdate.Error.RequestUpdates"), e.getMessage());
        } catch (CheckMD5Exception e) {
            log.error("Exception on doDownload", e);
            showError(V.L("Settings.RemoteUpdate.Error.WrongFileMD5"), e.getMessage());
        }
    }

    private void showError(String title, String description) {
        // После первой ошибки пробуем скачать ещё раз без диалога
        if (counter == 1) {
            repeatDownload();
            return;
        }
        dialogManager.showDialog(DialogsUpdate.alertConnectionError(title, description, this::completeScenario, this::repeatDownload));
    }

    /**
     * Used both for the silent retry and as the dialog's repeat action. Each call sends statistics
     * if that bridge is available and requests a new patch list.
     */
    private void repeatDownload() {
        try {
            counter++;
            Optional.ofNullable(statisticsServer).ifPresent(StatisticsServerBridge::sendStatistics);
            responseData = updateServer.requestUpdatesList(updateProduct, updateVersion);
            doDownload();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            showError(V.L("Settings.RemoteUpdate.Error.Download"), e.getMessage());
        }
    }

    // Начинает скачивать файлы
    private void startDownload() throws IOException, CheckMD5Exception {
        // Each file gets an equal share of 100 percent. For example, with 4 patches the step is
        // 25; when the second file is half downloaded, progress is 50 * 25 / 100 + 25 = 37.5.
        start = 0;
        List<PatchData> patches = responseData.getPatches();
        double step = (double) 100 / patches.size();

        int i = 0;
        for (PatchData patch : patches) {
            i++;
            ui.setDescription(V.L("Settings.RemoteUpdate.DownloadDescription", i, patches.size()));

            FileData fileData = patch.getFile();
            Path updateFile = resolveDownloadPath(fileData.getPath());
            // Parent folders are created so the download can write into nested paths.
            Files.createDirectories(updateFile.getParent());

            // A file that already exists with a matching MD5 is skipped, and progress jumps to the
            // end of its share.
            if (Files.exists(updateFile) && HTTPManager.checkMD5(fileData.getMd5(), updateFile)) {
                // Файл уже скачан
                double progress = step + start;
                log.trace("Файл обновления уже скачан, переходим к следующему - progress: {} %", progress);
                ui.setProgress(progress);
            } else {
                HTTPManager.downloadFile(updateFile, fileData.getSize(), fileData.getMd5(), fileData.getUrl(), percent -> ui.setProgress(percent.intValue() * step / 100.0 + start));
                // The MD5 is checked again after the download; a mismatch throws
                // CheckMD5Exception, which doDownload turns into the wrong-MD5 error.
                if (!HTTPManager.checkMD5(fileData.getMd5(), updateFile)) {
                    throw new CheckMD5Exception("Wrong MD5 for file " + updateFile);
                }
            }

            start += step;
        }
    }

    private void writeUpdateStatus() throws IOException {
        // Each downloaded file is moved over any existing file at the product path. If a move
        // fails partway, files moved earlier stay in the product folder and the IOException
        // propagates.
        for (PatchData data : responseData.getPatches()) {
            String file = data.getFile().getPath();
            Path downloadedFile = resolveDownloadPath(file);
            Path path = updateProduct.getInstallPath();
            // Создаем папку на всякий случай, если это еще не сделано
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
            Path filePath = updateProduct.getFilePath(file);

            Files.move(downloadedFile, filePath, StandardCopyOption.REPLACE_EXISTING);  // Переносит файлы в каталог продукта

        }
        // Switches the UI to the install stage before the product's post-download step, which
        // reports its progress through setDescription.
        ui.setProgress(-1.0);
        ui.setTitle(V.L("Settings.RemoteUpdate.InstallTitle"));
        updateProduct.doAfterDownload(responseData, ui::setDescription);
    }

    // Путь к файлу обновления внутри каталога загрузок
    private static Path resolveDownloadPath(String file) throws IOException {
        // Both paths are made absolute and normalized before comparing. For example, "a/../../b"
        // normalizes to a path outside the catalog and throws, which doDownload reports as the
        // request-updates error. The returned path is the resolved one, not the normalized one.
        Path base = StartConstants.DOWNLOAD_UPDATES_CATALOG.toAbsolutePath().normalize();
        Path resolved = StartConstants.DOWNLOAD_UPDATES_CATALOG.resolve(file);
        if (!resolved.toAbsolutePath().normalize().startsWith(base)) {
            throw new IOException("Invalid update file path: " + file);
        }
        return resolved;
    }
}
