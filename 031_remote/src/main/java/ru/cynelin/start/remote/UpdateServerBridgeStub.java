/*
 * Stands in for the update server by serving generated files from a local FileServer on port 8000,
 * rooted at ../updates, and advertising them by URL through the UpdateServerBridge methods.
 * start() must run first: it sets EGAIS settings, starts the file server, writes a UTM archive and
 * five patch files, and fills startUpdates and changeLog, which are null until then. checkUpdate
 * and requestUpdatesList return that prepared data only while remoteService reports pending
 * updates, while getUTMUpdate builds or reuses a UTM archive on each call.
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
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.remote.utm.FileServer;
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

    private static final int FILESERVER_PORT = 8000;
    private static final String FILESERVER_PATH = "../updates";
    private static final String FILESERVER_URL = "http://127.0.0.1:" + FILESERVER_PORT + "/";
    /**
     * Absolute paths under TEMP_CATALOG/rawutm, passed to the command line in start(); each
     * ".start" name becomes ".zip", e.g. "utm_4.2.0-2678+test.start" becomes
     * "utm_4.2.0-2678+test.zip", since removeExtension strips only the last dot.
     */
    private static final List<String> UTM_INSTALL_FILES = Stream.of(
            "utm_4.2.0-2678.start",
            "utm_4.2.0-2652.start",
            "utm_4.2.0-2678+test.start",
            "utm_4.2.0-2652+test.start")
            .map(name -> FilenameUtils.removeExtension(name) + ".zip")
            .map(name -> StartConstants.TEMP_CATALOG.resolve("rawutm").resolve(name))
            .map(path -> path.toAbsolutePath().toString())
            .collect(Collectors.toList());

    /**
     * Byte length of each generated patch file, also reported as its size in FileData.
     */
    private static final int UPDATE_SIZE = 1024000;

    /**
     * Same relative directory the FileServer serves, so a file written here is reachable at
     * FILESERVER_URL plus its file name; it resolves against the process working directory.
     */
    private final Path UPDATE_FOLDER = Paths.get(FILESERVER_PATH);
    private final RemoteCommandLineService commandLine;
    private final StartRemoteService remoteService;
    private final FileServer fileServer;

    /**
     * False until the first checkConnection call and never reset afterwards.
     */
    private boolean online;

    /**
     * Built once by makeStartUpdates and returned as-is by requestUpdatesList.
     */
    private PatchResponseData startUpdates;

    private List<ChangelogServerItem> changeLog;

    public UpdateServerBridgeStub(RemoteCommandLineService commandLine, StartRemoteService remoteService) {
        this.commandLine = commandLine;
        this.remoteService = remoteService;
        // Created here but not listening until start() calls fileServer.start().
        fileServer = new FileServer(FILESERVER_PORT, FILESERVER_PATH);
    }

    /**
     * Setup errors are only printed, so a failure after the file server starts leaves later fields
     * unset rather than failing the caller.
     */
    public void start() {
        EgaisSettings settings = SettingsManager.getSettings(EgaisSettings.class);
        settings.setGostUserPINJacarta("0987654321");
        settings.setPKIUserPINJacarta("11111111");

        // Gives the command line the four UTM zip paths before any files are generated.
        commandLine.initEgaisCommands(UTM_INSTALL_FILES);

        fileServer.start();

        try {
            // makeUtmDistrib returns an existing file unchanged, so deleting it first forces a
            // fresh archive with new random content on each start.
            Files.deleteIfExists(UPDATE_FOLDER.resolve("4.2.0-2678"));
            makeUtmDistrib("4.2.0-2678", 1024);

            makeStartUpdates();

            makeChangeLog();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Patches run from the current minor version upward, one per step, and each points at a
     * freshly written file under UPDATE_FOLDER.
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

        // Five patches whose names are "from_to" versions; for current version 3.2.1 they are
        // 3.2.1_3.3.1 through 3.6.1_3.7.1.
        startUpdates.getPatches().addAll(IntStream.range(currentVersion.getMinor(), currentVersion.getMinor() + 5)
                .mapToObj(i -> currentVersion.getMajor() + "." + i + "." + currentVersion.getPatch()
                        + "_" + currentVersion.getMajor() + "." + (i + 1) + "." + currentVersion.getPatch())
                .map(fileName -> {
                    // Old files are deleted first so setLength starts from an empty file; a failed
                    // delete is printed and the file is reused.
                    Path path = UPDATE_FOLDER.resolve(fileName);
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Yields an empty string when the file cannot be written, and that empty
                    // checksum is still published.
                    String md5 = makeStartUpdate(fileName, UPDATE_SIZE);
                    String url = FILESERVER_URL + path.getFileName().toString();
                    return new PatchData(
                            new FileData(UPDATE_SIZE, md5, fileName, url),
                            new VersionData(
                                    Version.of(StringUtils.substringBefore(fileName, "_")),
                                    Version.of(StringUtils.substringAfter(fileName, "_"))));
                })
                .collect(Collectors.toList()));

        // Meta is assigned last so its JSON covers the description and all patches; the meta field
        // itself is serialized with whatever value the new object held.
        startUpdates.setMeta(DefaultServerMapper.getInstance().getMapper().writeValueAsString(startUpdates));
    }

    /**
     * Builds one changelog entry per minor version from 0 up to and including the current minor,
     * each with the same two sample sections.
     */
    private void makeChangeLog() {
        LocalDateTime now = Now.localDateTime();
        Version currentVersion = StartProductInfo.getInstance().getVersion();
        int minor = currentVersion.getMinor();
        // For minor 2 this yields versions M.0.P, M.1.P and M.2.P, dated 10, 9 and 8 days before
        // now.
        changeLog = IntStream.range(0, minor + 1)
                .mapToObj(i -> {
                    ChangelogServerItem item = new ChangelogServerItem();
                    // When i exceeds 10 the offset turns negative, so the date lands after now;
                    // minor 12 dates its last entry two days ahead.
                    item.setDate(now.minusDays(10 - i));
                    // minor - (minor - i) equals i, so entry i carries version major.i.patch.
                    item.setVersion(Version.of(currentVersion.getMajor(), minor - (minor - i), currentVersion.getPatch()));

                    List<ChangelogServerInfo> serverInfos = new ArrayList<>();
                    ChangelogServerInfo changelogServerInfo = new ChangelogServerInfo();
                    changelogServerInfo.setHeader("Новое в версии");
                    changelogServerInfo
                            .setContent(Stream.of("Новое 1", "Новое 2", "Новое 3").collect(Collectors.toList()));
                    serverInfos.add(changelogServerInfo);
                    changelogServerInfo = new ChangelogServerInfo();
                    changelogServerInfo.setHeader("Исправленные ошибки");
                    changelogServerInfo
                            .setContent(Stream.of("Ошибка 1", "Ошибка 2", "Ошибка 3").collect(Collectors.toList()));
                    serverInfos.add(changelogServerInfo);
                    item.setInfo(serverInfos);

                    return item;
                })
                .collect(Collectors.toList());
    }

    @Override
    public UpdateResponseData checkUpdate(UpdateProduct product, Version version) throws BaseServerException {
        // Both requested product and version are ignored; only the remote update count decides the
        // answer.
        if (remoteService.getUpdatesCount() > 0) {
            Version ver = StartProductInfo.getInstance().getVersion();
            // Reports the running product version itself, not a newer one.
            return (UpdateResponseData) new UpdateResponseData().setVersion(ver);
        }

        return new UpdateResponseData();
    }

    @Override
    public PatchResponseData requestUpdatesList(UpdateProduct product, Version version) throws BaseServerException {
        // Only a zero count gives an empty list, so a negative count still returns startUpdates
        // while checkUpdate reports nothing.
        return remoteService.getUpdatesCount() == 0 ? new PatchResponseData() : startUpdates;
    }

    /**
     * Always returns null, so callers must handle a null response.
     */
    @Override
    public PatchResponseData getCynelinUpdaterUpdate() {
        return null;
    }

    /**
     * Only the first call has an effect: it marks the bridge online and runs onLineHandler
     * asynchronously; offlineHandler is never run.
     */
    @Override
    public void checkConnection(Runnable onLineHandler, Runnable offlineHandler) {
        if (!online) {
            online = true;
            CoreExecutor.runAsync(onLineHandler, getClass());
        }
    }

    @Override
    public Boolean isOnline() {
        return online;
    }

    /**
     * The archive file is named by the version string alone and reused if already present; url,
     * checksum and size describe that file.
     */
    @Override
    public UtmUpdateResponseData getUTMUpdate(String version) throws BaseServerException {
        try {
            // Size 1024 applies to the random payload, while the reported size is the whole zip
            // file.
            Path update = makeUtmDistrib(version, 1024);
            String url = FILESERVER_URL + update.getFileName().toString();
            String md5 = DigestUtils.md5Hex(FileUtils.readFileToByteArray(update.toFile()));
            long size = Files.size(update);
            return new UtmUpdateResponseData(url, md5, size, Version.of(version));
        } catch (Exception ex) {
            // Any failure, including a version string Version.of cannot parse, is rethrown as
            // BaseServerException with the same message.
            throw new BaseServerException(ex.getMessage(), ex);
        }
    }

    /**
     * Always returns null.
     */
    public PatchResponseData getKabinetUTMUpdate() throws BaseServerException {
        return null;
    }

    @Override
    public List<ChangelogServerItem> getChangelog() {
        return changeLog;
    }

    /**
     * Writes a zip holding utm_<version>.zip with size random alphanumeric characters and
     * utm_<version>.zip.md5 with their hex MD5, unless a file already exists at that path.
     */
    private Path makeUtmDistrib(String version, int size) throws Exception {
        Path update = UPDATE_FOLDER.resolve(version);

        if (Files.exists(update)) {
            return update;
        }

        InputStream stream = IOUtils.toInputStream(RandomStringUtils.randomAlphanumeric(size), Charset.defaultCharset());
        // Computing the digest reads the payload stream to its end.
        InputStream md5 = IOUtils.toInputStream(DigestUtils.md5Hex(stream), Charset.defaultCharset());
        // Rewinds the payload stream to its start; without this the copy below would write an
        // empty first entry.
        stream.reset();

        Files.createDirectories(update.getParent());

        // The file was just checked to be absent, so append mode normally starts from an empty
        // file.
        OutputStream zip_output = new FileOutputStream(update.toFile(), true);

        ArchiveOutputStream logical_zip = new ArchiveStreamFactory()
                .createArchiveOutputStream(ArchiveStreamFactory.ZIP, zip_output);

        logical_zip.putArchiveEntry(new ZipArchiveEntry("utm_" + version + ".zip"));
        IOUtils.copy(stream, logical_zip);
        logical_zip.closeArchiveEntry();

        logical_zip.putArchiveEntry(new ZipArchiveEntry("utm_" + version + ".zip.md5"));
        IOUtils.copy(md5, logical_zip);
        logical_zip.closeArchiveEntry();

        // finish writes the zip central directory, which must come before closing the underlying
        // file.
        logical_zip.finish();
        zip_output.close();
        return update;
    }

    /**
     * Creates or extends the file to size bytes with setLength and returns the MD5 hex of its
     * contents.
     */
    private String makeStartUpdate(String fileName, int size) {
        try {
            Path update = UPDATE_FOLDER.resolve(fileName);
            RandomAccessFile f = new RandomAccessFile(update.toFile(), "rw");
            f.setLength(size);
            f.close();
            return DigestUtils.md5Hex(FileUtils.readFileToByteArray(update.toFile()));
        } catch (Exception ex) {
            // Any error collapses to an empty checksum instead of propagating.
            return "";
        }
    }

}
