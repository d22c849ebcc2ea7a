/*
 * Sends update-server requests through UpdateServerHelper: update checks, patch lists for a
 * product or for the updater, the UTM update and the changelog. It also tracks whether the
 * internet is reachable. start() must run before any request method, because it loads the licence
 * UUID and creates the helper; until then updateHelper is null. Each product request carries the
 * UUID and, when a fiscal printer was supplied, the active flag of its licence state 8. A
 * changelog fetched from the server is cached to a file and read back when a later fetch fails.
 */
package ru.cynelin.start.server.update;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.mashape.unirest.http.Unirest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.semver.Version;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.update.domain.UpdateResponseData;
import ru.cynelin.start.server.update.domain.changelog.ChangelogRequest;
import ru.cynelin.start.server.update.domain.changelog.ChangelogResponse;
import ru.cynelin.start.server.update.domain.changelog.ChangelogServerItem;
import ru.cynelin.start.server.update.domain.notification.UpdateNotificationRequest;
import ru.cynelin.start.server.update.domain.notification.UpdateNotificationResponse;
import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.start.server.update.domain.update_list.UpdateListRequest;
import ru.cynelin.start.server.update.domain.update_list.UpdateListResponse;
import ru.cynelin.start.server.update.domain.utm.UtmUpdateRequest;
import ru.cynelin.start.server.update.domain.utm.UtmUpdateResponse;
import ru.cynelin.start.server.update.domain.utm.UtmUpdateResponseData;

/**
 * Класс для взаимодействия с сервером обновлений
 */
public class UpdateServerBridgeImpl implements UpdateServerBridge {
    private static final Logger log = LoggerFactory.getLogger(UpdateServerBridgeImpl.class);
    /**
     * The cache file is written only by saveLocalChangelog and read only by getLocalChangelog.
     */
    private static final Path CHANGELOG_PATH = StartConstants.CASH_TEMP.resolve("changelog");

    /**
     * tryLock lets only one connection check run at a time; a caller that arrives during a check
     * returns at once, with no request and no handler.
     */
    private final ReentrantLock checkConnectionLock = new ReentrantLock();

    /**
     * This is null with the no-arg constructor; FM16 checks then return null and no licence flag
     * can be read.
     */
    @Nullable
    private final FiscalPrinter fiscalPrinter;
    private UpdateServerHelper updateHelper;
    private UUID uuid;
    /**
     * This stays null until the first checkConnection completes, which lets isOnline report "never
     * checked".
     */
    private Boolean online;

    public UpdateServerBridgeImpl() {
        this(null);
    }

    public UpdateServerBridgeImpl(@Nullable FiscalPrinter fiscalPrinter) {
        this.fiscalPrinter = fiscalPrinter;
    }

    /**
     * Инициализация: чтение UUID из настроек лицензии и создание помощника запросов
     */
    public void start() {
        LicenseSettings licenseSettings = SettingsManager.getSettings(LicenseSettings.class);
        uuid = licenseSettings.getUUID();
        updateHelper = new UpdateServerHelper();
    }

    @Override
    public UpdateResponseData checkUpdate(UpdateProduct product, Version version) throws BaseServerException {
        // если это запрос FM16, а ФР отсутствует или его прошивка не FM16, то выходим
        if ("fm16".equalsIgnoreCase(product.getProduct())
                && (fiscalPrinter == null || !fiscalPrinter.getInfo().getFirmware().isFM16())) {
            return null;
        }
        // Without a printer the licence flag here is false, while requestUpdatesList and
        // getUTMUpdate send null instead.
        UpdateNotificationResponse response = updateHelper.getRequestForObject(new UpdateNotificationRequest(
                product, version, uuid, fiscalPrinter != null && fiscalPrinter.getLicenseState(8).isActive()));
        // Any non-zero status is a failure, and the exception carries that status code.
        if (response.getStatus() != 0) {
            throw new BaseServerException("", response.getStatus());
        }
        return response.getData();
    }

    @Override
    public PatchResponseData requestUpdatesList(UpdateProduct product, Version version) throws BaseServerException {
        UpdateListResponse response = updateHelper.getRequestForObject(new UpdateListRequest(product, version, uuid,
                fiscalPrinter != null ? fiscalPrinter.getLicenseState(8).isActive() : null));
        JsonNode meta = response.getData();

        return getPatchResponseData(meta);
    }

    @Override
    public UtmUpdateResponseData getUTMUpdate(String version) throws BaseServerException {
        UtmUpdateResponse result;
        try {
            // Any failure of the request or of mapping its answer becomes the same "server
            // unavailable" exception, and the cause is not kept.
            result = updateHelper.getRequestForObject(new UtmUpdateRequest(UpdateProduct.UTM, Version.of(version), uuid, fiscalPrinter != null ? fiscalPrinter.getLicenseState(8).isActive() : null));
        } catch (Exception e) {
            throw new BaseServerException("Сервер обновления недоступен");
        }
        // Only a reply that was received and mapped reaches this check; the server's message is
        // both logged and thrown.
        if (result.getStatus() != 0) {
            log.error("getUTMUpdate Error {}", result.getMessage());
            throw new BaseServerException(result.getMessage());
        }

        return result.getData();
    }

    @Override
    public PatchResponseData getCynelinUpdaterUpdate() throws BaseServerException {
        // The updater request is built from the product and UUID alone, with no version or licence
        // flag.
        UpdateListResponse response = updateHelper.getRequestForObject(new UpdateListRequest(UpdateProduct.CYNELIN_UPDATER, uuid));
        JsonNode meta = response.getData();

        return getPatchResponseData(meta);
    }

    @NotNull
    private PatchResponseData getPatchResponseData(JsonNode meta) {
        try {
            PatchResponseData result = updateHelper.getServerMapper().createAnyData(meta, PatchResponseData.class);
            result.setMeta(meta.toString());
            return result;
        } catch (Exception e) {
            throw new BaseServerException("Unable to parse result");
        }
    }

    /**
     * Проверка соединения с интернетом
     */
    @Override
    public void checkConnection(Runnable onLineHandler, Runnable offlineHandler) {
        if (checkConnectionLock.tryLock()) {
            try {
                // Only an exception counts as offline; the HTTP status is not checked, so any
                // response at all means online.
                Unirest.head("https://ya.ru").asString();
                fireSwitchConnectionState(true, onLineHandler);
            } catch (Exception e) {
                fireSwitchConnectionState(false, offlineHandler);
            }
            checkConnectionLock.unlock();
        }
    }

    /**
     * Переключение состояния сети
     */
    private void fireSwitchConnectionState(boolean online, Runnable handler) {
        // The handler runs on the first check and after a change. A state of true followed by
        // false runs the offline handler, while true followed by true runs nothing. The null test
        // comes first because the Boolean is unboxed for the comparison.
        if (isOnline() == null || isOnline() != online) {
            CoreExecutor.runAsync(handler, getClass());
        }
        // The new state is stored after the handler is scheduled, whether or not the state
        // changed.
        setOnline(online);
    }

    private void setOnline(boolean online) {
        log.debug("Network state: {}", online ? "ONLINE" : "OFFLINE");
        this.online = online;
    }

    @Override
    public Boolean isOnline() {
        return this.online;
    }

    @Override
    public List<ChangelogServerItem> getChangelog() {
        // Any failure of the server path, such as network or parsing, falls back to the cached
        // copy.
        try {
            return getChangelogFromServer();
        } catch (Exception e) {
            log.error("Error on getting changelog from server", e);
            return getLocalChangelog();
        }
    }

    private List<ChangelogServerItem> getChangelogFromServer() throws IOException {
        ChangelogResponse changelog = updateHelper.getRequestForObject(new ChangelogRequest(UpdateProduct.getStartProduct(),
                StartProductInfo.getInstance().getVersion()));
        // A null payload returns an empty list and leaves the existing cache untouched.
        if (changelog.getData() == null) {
            return Collections.emptyList();
        }
        // The payload is parsed before it is saved, so text that fails to parse never overwrites
        // the cache.
        List<ChangelogServerItem> result = updateHelper.getServerMapper().createAnyList(changelog.getData().toString(),
                new ChangelogTypeReference());
        saveLocalChangelog(changelog.getData().toString());
        return result;
    }

    private List<ChangelogServerItem> getLocalChangelog() {
        // With no file, or one that fails to read or parse, the result is an empty list.
        if (Files.exists(CHANGELOG_PATH)) {
            try {
                String changelog = new String(Files.readAllBytes(CHANGELOG_PATH), StandardCharsets.UTF_8);
                return updateHelper.getServerMapper().createAnyList(changelog, new ChangelogTypeReference());
            } catch (Exception e) {
                log.error("Unable to get local changelog", e);
            }
        }
        return Collections.emptyList();
    }

    private void saveLocalChangelog(String changelog) {
        try {
            if (!Files.exists(CHANGELOG_PATH.getParent())) {
                Files.createDirectories(CHANGELOG_PATH.getParent());
            }

            // Files.write replaces any earlier cache, and a write failure is only logged.
            Files.write(CHANGELOG_PATH, changelog.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error("Error on saving local changelog", e);
        }
    }

    /**
     * The subclass keeps the full List<ChangelogServerItem> type at runtime, so Jackson can build
     * the list's element type.
     */
    private static class ChangelogTypeReference extends TypeReference<List<ChangelogServerItem>> { }
}
