/*
 * Polls the update server every hour and sends statistics every three hours, and downloads update
 * patches for the start product in the background when the settings allow it. checkUpdate asks in
 * turn about the start product, the FM16 fiscal firmware and, on Windows with a Cynelin printer,
 * ComProxy, moving on only while the answer is missing or has no version. Results reach the UI
 * through the header status manager, the update icon and three observable properties used by the
 * settings screen. download() chains asynchronous stages into downloadFuture, whose value
 * getPathResponseData exposes and reset clears.
 */
package ru.vallera.viki.touch.daemons.network;

import com.google.common.util.concurrent.AtomicDouble;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.exception.CheckMD5Exception;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.semver.Version;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.statistics.StatisticsServerBridge;
import ru.cynelin.start.server.statistics.domain.StatisticsResponse;
import ru.cynelin.start.server.update.UpdateProduct;
import ru.cynelin.start.server.update.UpdateServerBridge;
import ru.cynelin.start.server.update.domain.UpdateResponseData;
import ru.cynelin.start.server.update.domain.update_list.FileData;
import ru.cynelin.start.server.update.domain.update_list.PatchData;
import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.start.server.update.domain.update_list.VersionData;
import ru.cynelin.utils.HTTPManager;

/**
 * Демон для взаимодействия с сервером обновлений и сервером статистики
 *
 */
public class CheckUpdateDaemon implements Daemon {
    private static final Logger log = LoggerFactory.getLogger(CheckUpdateDaemon.class);

    private UpdateServerBridge updateServer;
    private StatisticsServerBridge statisticsServer;
    private HubServerBridge hubServer;
    private FiscalPrinter fp;
    private TimeWorker worker;
    /**
     * Starts as an already completed future, so the first download() call passes the isDone guard
     * and getPathResponseData returns null.
     */
    private CompletableFuture<PatchResponseData> downloadFuture = CompletableFuture.completedFuture(null);

    private @UI StatusManager statusManager;
    private ServerSettings settings;

    /**
     * These three properties drive the settings screen: whether the check button is enabled, plus
     * its title and description; the download stages switch them between the check and update
     * states.
     */
    private final VikiBooleanProperty canCheckUpdateProperty = VikiBooleanProperty.of(true);
    private final VikiStringProperty descriptionProperty = VikiStringProperty.of("");
    private final VikiStringProperty titleProperty = VikiStringProperty.of(V.L("Settings.RemoteUpdate.Check"));

    /**
     * volatile because setCompleteMessage may run on a different thread from the asynchronous
     * download stage that reads it.
     */
    private volatile String completeMessageProperty = V.L("Status.DownloadComplete");

    private UpdateProduct startProduct;
    private Version startVersion;

    @Override
    public void start() {
        // Each bean may arrive later; until then its field stays null and the methods that use it
        // skip that server.
        VikiBundleManager.getBeanWhenAvailable(UpdateServerBridge.class, it -> updateServer = it);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hubServer = it);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
        VikiBundleManager.getBeanWhenAvailable(StatisticsServerBridge.class, it -> {
            statisticsServer = it;
            if (statisticsServer != null) {
                // Server replies to statistics uploads come back through acceptStatisticsResponse.
                statisticsServer.setResponseConsumer(this::acceptStatisticsResponse);
            }
        });

        settings = SettingsManager.getSettings(ServerSettings.class);

        startProduct = UpdateProduct.getStartProduct();
        startVersion = StartProductInfo.getInstance().getVersion();

        // Hourly update check; checkNow() makes this worker run early.
        worker = new TimeWorker(Duration.ofHours(1), CheckUpdateDaemon.class, this::checkUpdate);
        TimeWorker statisticsWorker = new TimeWorker(Duration.ofHours(3), CheckUpdateDaemon.class, this::sendStatistics);

        TimeManager.getBaseManager().addTimeWorker(worker);
        TimeManager.getBaseManager().addTimeWorker(statisticsWorker);
    }

    private void sendStatistics() {
        if(statisticsServer != null) statisticsServer.sendStatistics();
        if(hubServer != null)hubServer.sendAll();
    }

    private void checkUpdate() {
        try {
            if (updateServer == null) return;
            // Stays true only while the answer is about the start product; background download
            // applies to that product alone.
            boolean hasStartUpdate = true;

            UpdateResponseData updateResponse = updateServer.checkUpdate(startProduct, startVersion);

            if (updateResponse != null) {
                // Each stage overwrites the description, so the text left at the end belongs to
                // the last product asked.
                descriptionProperty.set(updateResponse.getVersion() != null ?
                        V.L("Settings.RemoteUpdate.POS", updateResponse.getVersion()) : "");
            }
            // Falls back to the fiscal firmware only when the start product answer is missing or
            // has no version and the printer firmware is FM16. Example: a start answer with a null
            // version and an FM16 printer lead to a query with the printer's current firmware
            // version.
            if ((updateResponse == null || updateResponse.getVersion() == null) && fp != null && fp.getInfo().getFirmware().isFM16()) {
                hasStartUpdate = false;
                updateResponse = updateServer.checkUpdate(UpdateProduct.getFM16Product(obj -> {}), fp.getInfo().getFirmware().getVersion());

                if (updateResponse != null) {
                    descriptionProperty.set(updateResponse.getVersion() != null ?
                            V.L("Settings.RemoteUpdate.KKTFirmware", updateResponse.getVersion()) : "");
                }
                //Проверка на доступность обновления ComProxy
                if ((updateResponse == null || updateResponse.getVersion() == null) && SystemUtils.IS_OS_WINDOWS
                        && fp.getInfo().getFiscalModel().isCynelinPrinter()) {
                    // Asked with the ComProxy version reported by the printer info.
                    updateResponse = updateServer.checkUpdate(UpdateProduct.getComProxyProduct(obj -> {}), fp.getInfo().getComProxyVersion());
                    if (updateResponse != null) {
                        descriptionProperty.set(updateResponse.getVersion() != null ?
                                V.L("Settings.RemoteUpdate.ComProxy", updateResponse.getVersion()) : "");
                    }
                }
            }
            // No answer from the last query clears the description and returns before the icon and
            // statuses are touched.
            if (updateResponse == null) {
                descriptionProperty.set("");
                return;
            }

            if (updateResponse.getVersion() == null) descriptionProperty.set("");

            // The header icon follows whether the final answer carries a version.
            updateIcon(updateResponse.getVersion() != null);

            // With background download on, a start product update is fetched directly and no
            // notification status is raised; otherwise the server's notification text decides the
            // status and the update event.
            if (hasStartUpdate && settings.isBackgroundDownload()) download();
            else {
                String notificationText = updateResponse.getNotificationText();
                if (StringUtils.isNotBlank(notificationText)) {
                    log.debug("Available version {}", notificationText);

                    updateStatus(notificationText);
                    EventManager.onUpdateAvailable(updateResponse.getVersion());
                } else {
                    log.debug("No available updates");
                    updateStatus(null);
                }
            }
        } catch (BaseServerException e) {
            // Server errors are only logged; the next hourly run asks again.
            log.error("Exception on check update notification", e);
        }
    }

    private synchronized void download() {
        // While a previous chain is still running the call does nothing; together with
        // synchronized this keeps at most one download chain at a time.
        if (updateServer == null || !downloadFuture.isDone()) return;
        // The setting is read on a pool thread only to start the chain; the next stage ignores its
        // value.
        downloadFuture = CompletableFuture.supplyAsync(settings::isBackgroundDownload)
                .thenApplyAsync(result -> {
                    canCheckUpdateProperty.set(false);
                    titleProperty.set(V.L("Settings.RemoteUpdate.Update"));
                    descriptionProperty.set(V.L("Settings.RemoteUpdate.Wait"));
                    return null;
                })
                .thenApplyAsync(result -> updateServer.requestUpdatesList(startProduct, startVersion))
                .thenApplyAsync(result -> {
                    // A fresh patch list clears any earlier download error alert.
                    statusManager.removeStatus(AlertStatusItem.DOWNLOAD_UPDATE_ERROR);

                    // A non-empty list is downloaded and becomes the chain's value, so
                    // getPathResponseData can hand it out; an empty list ends with null and the
                    // settings screen back in check mode.
                    if (result.getPatches().size() > 0) {
                        doDownload(result.getPatches());

                        statusManager.addStatus(InfoStatusItem.DOWNLOAD_UPDATE_IN_PROGRESS, completeMessageProperty);
                        canCheckUpdateProperty.set(true);
                        descriptionProperty.set(V.L("Settings.RemoteUpdate.Header.Downloaded",
                                startProduct.getDescription(), getMaxVersion(result)));
                        return result;
                    } else {
                        canCheckUpdateProperty.set(true);
                        titleProperty.set(V.L("Settings.RemoteUpdate.Check"));
                        descriptionProperty.set("");
                        return null;
                    }
                }).exceptionally(error -> {
                    String msg = error.getMessage();

                    // Failures in earlier stages arrive wrapped in CompletionException, whose
                    // cause carries the useful message and stack.
                    if (error instanceof CompletionException && error.getCause() != null) {
                        msg = error.getCause().getMessage();
                        log.error(msg, error.getCause());
                    }
                    // The alert is temporary and the in-progress status is dropped, so the header
                    // does not keep showing a stopped download; the chain's value becomes null.
                    statusManager.addTemporaryStatus(AlertStatusItem.DOWNLOAD_UPDATE_ERROR, "ОШИБКА ЗАГРУЗКИ ОБНОВЛЕНИЯ: " + msg);
                    statusManager.removeStatus(InfoStatusItem.DOWNLOAD_UPDATE_IN_PROGRESS);
                    canCheckUpdateProperty.set(true);
                    titleProperty.set(V.L("Settings.RemoteUpdate.Check"));
                    descriptionProperty.set("");
                    return null;
                });
    }

    private void doDownload(List<PatchData> patches) throws CompletionException {
        // Mutable holder for the progress already done, readable from the progress lambda.
        AtomicDouble start = new AtomicDouble();
        // Each patch gets an equal share of 100 percent. Example: with 4 patches step is 25;
        // halfway through the third file progress is 50 * 25 / 100 + 50 = 62.5, shown as 62. The
        // only caller passes a non-empty list, so step is finite.
        double step = 100.0 / patches.size();
        try {
            for (PatchData patch : patches) {
                FileData fileData = patch.getFile();
                Path updateFile = StartConstants.DOWNLOAD_UPDATES_CATALOG.resolve(fileData.getPath());
                Path downloadCatalog = StartConstants.DOWNLOAD_UPDATES_CATALOG.toAbsolutePath().normalize();
                // Rejects entries whose path, after normalization, falls outside the download
                // catalog, such as one that climbs out with "..".
                if (!updateFile.toAbsolutePath().normalize().startsWith(downloadCatalog)) {
                    throw new IllegalArgumentException("Invalid update file path: " + fileData.getPath());
                }

                Files.createDirectories(updateFile.getParent());
                // A file already present with a matching MD5 is not fetched again, so a rerun
                // skips files fetched before.
                if (Files.exists(updateFile) && HTTPManager.checkMD5(fileData.getMd5(), updateFile)) {
                    //файл уже скачан и МД5 сходится, пропускаем
                    Double progress = step + start.get();
                    log.trace("Файл обновления уже скачан, переходим к следующему - progress: {} %", progress);
                    statusManager.addStatus(InfoStatusItem.DOWNLOAD_UPDATE_IN_PROGRESS, V.L("Status.DownloadInProgress", progress.intValue()));
                } else {
                    HTTPManager.downloadFile(updateFile, fileData.getSize(), fileData.getMd5(), fileData.getUrl(), percent -> {
                        double progress = percent * step / 100.0 + start.get();

                        statusManager.addStatus(InfoStatusItem.DOWNLOAD_UPDATE_IN_PROGRESS, V.L("Status.DownloadInProgress", (int) progress));
                    });
                    // The MD5 is checked again after download; a mismatch aborts the remaining
                    // patches.
                    if (!HTTPManager.checkMD5(fileData.getMd5(), updateFile)) {
                        throw new CheckMD5Exception("Wrong MD5 for file " + updateFile);
                    }
                }

                // Advances the base only after the file is done, so progress for the next file
                // starts from the full share of those before it.
                start.addAndGet(step);
            }
        } catch (Exception e) {
            // Any failure, including I/O and path errors, is wrapped so the exceptionally stage of
            // download() receives it.
            throw new CompletionException(e);
        }
    }

    private void updateStatus(String notificationText) {
        if (StringUtils.isNotBlank(notificationText)) {
            statusManager.addStatus(InfoStatusItem.REMOTE_UPDATE_AVAILABLE, notificationText);
        } else {
            statusManager.removeStatus(InfoStatusItem.REMOTE_UPDATE_AVAILABLE);
        }
    }

    private void updateIcon(boolean show) {
        if (show) StatusManager.UPDATE.show();
        else StatusManager.UPDATE.hide();
    }

    private void acceptStatisticsResponse(StatisticsResponse response) {
        // A blank notification text removes the cash message status.
        if(StringUtils.isNotBlank(response.getNotificationText())) statusManager.addStatus(InfoStatusItem.CASH_MESSAGE, response.getNotificationText());
        else statusManager.removeStatus(InfoStatusItem.CASH_MESSAGE);
    }

    public VikiProperty<Boolean> getCanCheckUpdateProperty() {
        return canCheckUpdateProperty;
    }

    public VikiProperty<String> getDescriptionProperty() {
        return descriptionProperty;
    }

    public VikiProperty<String> getTitleProperty() {
        return titleProperty;
    }

    public void setCompleteMessage(String message) {
        this.completeMessageProperty = message;
    }

    public PatchResponseData getPathResponseData() {
        // Null while a download is running, after a failure, or when there were no patches.
        return downloadFuture.isDone() ? downloadFuture.getNow(null) : null;
    }

    public void checkNow() {
        // Cuts short the hourly worker's wait; the worker exists only after start().
        worker.expireNow();
    }

    public void reset() {
        // Only a finished future is overwritten with null; a chain still running is left alone and
        // sets its own value.
        if(downloadFuture.isDone()) downloadFuture.obtrudeValue(null);
        statusManager.removeStatus(InfoStatusItem.DOWNLOAD_UPDATE_IN_PROGRESS);
        titleProperty.set(V.L("Settings.RemoteUpdate.Check"));
        descriptionProperty.set("");
        canCheckUpdateProperty.set(true);
    }

    /**
     * Highest target version across all patches, in comparable string form; an empty patch list
     * yields an empty string.
     */
    public static String getMaxVersion(PatchResponseData patchData) {
        return patchData.getPatches().stream()
                .map(PatchData::getVersion)
                .map(VersionData::getTo)
                .max(Version::compareTo)
                .map(Version::toComparableString)
                .orElse("");
    }
}
