/*
 * Stands in for the remote update server in local runs. start() serves the local ../updates folder
 * over HTTP on loopback, writes UTM archives and Start patch files there, and builds a patch list
 * and a changelog in memory. The UpdateServerBridge methods then answer from that shared state.
 * Whether updates are offered depends on the update count held by StartRemoteService. start() must
 * run before requestUpdatesList or getChangelog, since both return fields that it fills.
 */
package ru.cynelin.start.remote;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.semver.Version;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.remote.utm.FileServer;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.update.UpdateProduct;
import ru.cynelin.start.server.update.UpdateServerBridge;
import ru.cynelin.start.server.update.domain.ServerInfo;
import ru.cynelin.start.server.update.domain.UpdateResponseData;
import ru.cynelin.start.server.update.domain.changelog.ChangelogServerInfo;
import ru.cynelin.start.server.update.domain.changelog.ChangelogServerItem;
import ru.cynelin.start.server.update.domain.update_list.DescriptionData;
import ru.cynelin.start.server.update.domain.update_list.FileData;
import ru.cynelin.start.server.update.domain.update_list.PatchData;
import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.start.server.update.domain.update_list.VersionData;
import ru.cynelin.start.server.update.domain.utm.UtmUpdateResponseData;
import ru.cynelin.start.services.commandline.RemoteCommandLineService;
import ru.cynelin.utils.time.Now;

public class UpdateServerBridgeStub implements UpdateServerBridge {
    /**
     * Port and folder must match what FileServer is given, because patch and UTM URLs are built as
     * FILESERVER_URL plus the bare file name from this folder.
     */
    private static final int FILESERVER_PORT = 8000;
    private static final String FILESERVER_PATH = "../updates";
    private static final String FILESERVER_URL = "http://127.0.0.1:" + FILESERVER_PORT + "/";
    /**
     * Each .start name becomes an absolute path to a .zip of the same base name under
     * TEMP_CATALOG/rawutm; e.g. utm_3.0.8.start becomes <temp>/rawutm/utm_3.0.8.zip, since
     * removeExtension strips only the last suffix.
     */
    private static final List<String> UTM_INSTALL_FILES =
            Stream.of("utm_4.2.0-2403.start", "utm_3.0.8.start", "utm_1.1.18.start")
                    .map(s -> FilenameUtils.removeExtension(s) + ".zip")
                    .map(s -> StartConstants.TEMP_CATALOG.resolve("rawutm").resolve(s).toAbsolutePath().toString())
                    .collect(Collectors.toList());
    /**
     * Size of every generated Start patch file, 1024 * 1000 = 1,024,000 bytes, which is also the
     * size reported in each FileData.
     */
    private static final int UPDATE_SIZE = 1024 * 1000;
    private final Path UPDATE_FOLDER = Paths.get(FILESERVER_PATH);
    private final RemoteCommandLineService commandLine;
    private final StartRemoteService remoteService;
    private final FileServer fileServer;
    /**
     * Set to true by the first checkConnection call and never reset, so the bridge reports offline
     * only until that first check.
     */
    private boolean online;
    private PatchResponseData startUpdates;
    private List<ChangelogServerItem> changeLog;

    public UpdateServerBridgeStub(RemoteCommandLineService commandLine, StartRemoteService remoteService) {
        this.commandLine = commandLine;
        this.remoteService = remoteService;
        fileServer = new FileServer(FILESERVER_PORT, FILESERVER_PATH);
    }

    /**
     * The file server starts before any files are generated. Any exception is only printed and
     * skips the remaining steps, which leaves startUpdates or changeLog null.
     */
    public void start() {
        EgaisSettings settings = SettingsManager.getSettings(EgaisSettings.class);
        settings.setGostUserPINJacarta("0987654321");
        settings.setPKIUserPINJacarta("11111111");
        commandLine.initEgaisCommands(UTM_INSTALL_FILES);
        fileServer.start();
        try {
            // makeUtmDistrib returns any existing file unchanged, so this archive is deleted first
            // to get a fresh one on every start.
            Files.deleteIfExists(UPDATE_FOLDER.resolve("4.2.0-2403"));
            makeUtmDistrib("4.2.0-2403", 1024);
            makeStartUpdates();
            makeChangeLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the patch list shared by requestUpdatesList: two description sections plus one patch
     * per minor step, five in all. With current version 1.2.0 the names run from 1.2.0_1.3.0 to
     * 1.6.0_1.7.0.
     */
    private void makeStartUpdates() throws JsonProcessingException {
        startUpdates = new PatchResponseData();
        List<ServerInfo> info = new ArrayList<>();
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setHeader("Новое в версии");
        serverInfo.setContent(Stream.of("Новое 1", "Новое 2", "Новое 3").collect(Collectors.toList()));
        info.add(serverInfo);
        serverInfo = new ServerInfo();
        serverInfo.setHeader("Исправленные ошибки");
        serverInfo.setContent(Stream.of("Ошибка 1", "Ошибка 2", "Ошибка 3").collect(Collectors.toList()));
        info.add(serverInfo);
        startUpdates.setDescription(new DescriptionData().setInfo(info));

        Version currentVersion = StartProductInfo.getInstance().getVersion();
        startUpdates.getPatches().addAll(IntStream.range(currentVersion.getMinor(), currentVersion.getMinor() + 5)
                .mapToObj(v -> currentVersion.getMajor() + "." + v + "." + currentVersion.getPatch() + "_"
                        + currentVersion.getMajor() + "." + (v + 1) + "." + currentVersion.getPatch())
                .map(fileName -> {
                    // Old files are removed first because makeStartUpdate opens them in rw mode,
                    // which would keep their previous contents and only resize them.
                    Path path = UPDATE_FOLDER.resolve(fileName);
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String md5 = makeStartUpdate(fileName, UPDATE_SIZE);
                    String url = FILESERVER_URL + path.getFileName().toString();
                    // The from and to versions are parsed back out of the name on either side of
                    // the underscore, so the name format built above must keep exactly one
                    // underscore.
                    return new PatchData(
                            new FileData(UPDATE_SIZE, md5, fileName, url),
                            new VersionData(Version.of(StringUtils.substringBefore(fileName, "_")), Version.of(StringUtils.substringAfter(fileName, "_")))
                    );
                }).collect(Collectors.toList()));
        // The JSON is taken before this call assigns meta, so it reflects the response as built
        // above.
        startUpdates.setMeta(DefaultServerMapper.getInstance().getMapper().writeValueAsString(startUpdates));
    }

    /**
     * Builds minor+1 entries, one per version major.i.patch for i from 0 to minor (minor - (minor
     * - i) is just i), dated now minus (10 - i) days; with minor 3 they are x.0 to x.3, dated 10
     * to 7 days ago.
     */
    private void makeChangeLog() {
        LocalDateTime now = Now.localDateTime();
        Version currentVersion = StartProductInfo.getInstance().getVersion();
        int minor = currentVersion.getMinor();
        changeLog = IntStream.range(0, minor + 1).mapToObj(i -> {
            ChangelogServerItem item = new ChangelogServerItem();
            item.setDate(now.minusDays(10 - i));
            item.setVersion(Version.of(currentVersion.getMajor(), minor - (minor - i), currentVersion.getPatch()));

            List<ChangelogServerInfo> serverInfos = new ArrayList<>();
            ChangelogServerInfo changelogServerInfo = new ChangelogServerInfo();
            changelogServerInfo.setHeader("Новое в версии");
            changelogServerInfo.setContent(Stream.of("Новое 1", "Новое 2", "Новое 3").collect(Collectors.toList()));
            serverInfos.add(changelogServerInfo);
            changelogServerInfo = new ChangelogServerInfo();
            changelogServerInfo.setHeader("Исправленные ошибки");
            changelogServerInfo.setContent(Stream.of("Ошибка 1", "Ошибка 2", "Ошибка 3").collect(Collectors.toList()));
            serverInfos.add(changelogServerInfo);
            item.setInfo(serverInfos);
            return item;
        }).collect(Collectors.toList());
    }

    @Override
    public UpdateResponseData checkUpdate(UpdateProduct product, Version extVersion) throws BaseServerException {
        // A positive update count from the remote service makes the current product version look
        // available; otherwise the response carries no version.
        if (remoteService.getUpdatesCount() > 0) {
            Version ver = StartProductInfo.getInstance().getVersion();
            return new UpdateResponseData().setVersion(ver);
        }
        return new UpdateResponseData();
    }

    @Override
    public PatchResponseData requestUpdatesList(UpdateProduct product, Version extVersion) throws BaseServerException {
        // Every call returns the same startUpdates instance, so callers share it; it is null if
        // start() has not run or failed before building it.
        return remoteService.getUpdatesCount() == 0
                ? new PatchResponseData()
                : startUpdates;
    }

    @Override
    public PatchResponseData getCynelinUpdaterUpdate() {
        return null;
    }

    @Override
    public void checkConnection(Runnable onLineHandler, Runnable offlineHandler) {
        // Only the first call switches to online and schedules onLineHandler on CoreExecutor;
        // later calls do nothing.
        if (!online) {
            online = true;
            CoreExecutor.runAsync(onLineHandler, getClass());
        }
    }

    @Override
    public Boolean isOnline() {
        return online;
    }

    @Override
    public UtmUpdateResponseData getUTMUpdate(String version) throws BaseServerException {
        try {
            // Reuses an existing archive for this version, and the md5 is taken over the whole
            // archive file rather than over its inner entries.
            Path update = makeUtmDistrib(version, 1024);
            String url = FILESERVER_URL + update.getFileName().toString();
            String md5 = DigestUtils.md5Hex(FileUtils.readFileToByteArray(update.toFile()));
            long size = Files.size(update);
            return new UtmUpdateResponseData(url, md5, size, Version.of(version));
        } catch (Exception e) {
            // Any failure, including I/O, is rethrown as BaseServerException with the original
            // exception as cause.
            throw new BaseServerException(e.getMessage(), e);
        }
    }

    @Override
    public List<ChangelogServerItem> getChangelog() {
        return changeLog;
    }

    /**
     * Writes a zip named just the version, with no extension. It holds utm_<version>.zip with size
     * random alphanumeric characters and utm_<version>.zip.md5 with their hex MD5. Returns at once
     * if the file already exists.
     */
    private Path makeUtmDistrib(String version, int size) throws Exception {
        Path update = UPDATE_FOLDER.resolve(version);
        if (Files.exists(update)) {
            return update;
        }

        InputStream stream = IOUtils.toInputStream(RandomStringUtils.randomAlphanumeric(size), Charset.defaultCharset());
        InputStream md5 = IOUtils.toInputStream(DigestUtils.md5Hex(stream), Charset.defaultCharset());
        // md5Hex read the in-memory stream to its end; reset rewinds it to the start so the same
        // characters are copied into the first entry.
        stream.reset();

        Files.createDirectories(update.getParent());
        OutputStream zip_output = new FileOutputStream(update.toFile(), true);
        ArchiveOutputStream logical_zip = new ArchiveStreamFactory().createArchiveOutputStream("zip", zip_output);
        logical_zip.putArchiveEntry(new ZipArchiveEntry("utm_" + version + ".zip"));
        IOUtils.copy(stream, logical_zip);
        logical_zip.closeArchiveEntry();
        logical_zip.putArchiveEntry(new ZipArchiveEntry("utm_" + version + ".zip.md5"));
        IOUtils.copy(md5, logical_zip);
        logical_zip.closeArchiveEntry();

        // finish writes the zip central directory; the file stream underneath is then closed
        // separately.
        logical_zip.finish();
        zip_output.close();
        return update;
    }

    /**
     * setLength creates or resizes the file to size bytes, and the MD5 hex of its contents is
     * returned; on any exception an empty string is returned instead and used as the md5.
     */
    private String makeStartUpdate(String fileName, int size) {
        try {
            Path update = UPDATE_FOLDER.resolve(fileName);
            RandomAccessFile f = new RandomAccessFile(update.toFile(), "rw");
            f.setLength(size);
            f.close();
            return DigestUtils.md5Hex(FileUtils.readFileToByteArray(update.toFile()));
        } catch (Exception e) {
            return "";
        }
    }
}
