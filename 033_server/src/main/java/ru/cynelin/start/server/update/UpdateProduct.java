/*
 * Describes one product on the update server: a project, a product name and a display description,
 * plus the folder its downloads go to, a file-name pattern and a callback to run after download.
 * Two shared constants cover fixed products. The factory methods build the others and set the
 * install folder, pattern and callback after construction, since only this class can change those
 * fields. getFilePath joins the folder and the formatted name. doAfterDownload hands the stored
 * callback a listener that bundles the product, the server response and a message sink.
 */
package ru.cynelin.start.server.update;

import java.nio.file.Path;
import java.util.function.Consumer;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartConstants;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;

public class UpdateProduct {
    private static final String START_PROJECT = "start";

    public static final UpdateProduct UTM = new UpdateProduct(START_PROJECT, "utm_arm", "УТМ");
    public static final UpdateProduct CYNELIN_UPDATER = new UpdateProduct(START_PROJECT, "cynelin_updater", "Дримкас обновление");

    private final String project;
    private final String product;
    private final String description;
    /**
     * Every product uses the general updates folder except the FM16 one, which replaces it.
     */
    private Path installPath = StartConstants.UPDATES_FOLDER;
    /**
     * With "%s" the file name is used unchanged; with "fm16_%s.bin", getFilePath("1.2") resolves
     * "fm16_1.2.bin" inside installPath.
     */
    private String fileFormat = "%s";
    /**
     * The default callback does nothing, so doAfterDownload has no effect for UTM and
     * CYNELIN_UPDATER, which never replace it.
     */
    private Consumer<AfterDownloadListener> afterDownload = (AfterDownloadListener l) -> { };

    public static UpdateProduct getStartProduct() {
        return getStartProduct((AfterDownloadListener l) -> { });
    }

    /**
     * The product name comes from the start product's target artifact for the current OS, looked
     * up on each call, so every call builds a new instance.
     */
    public static UpdateProduct getStartProduct(Consumer<AfterDownloadListener> afterDownload) {
        UpdateProduct result = new UpdateProduct(START_PROJECT,
                StartProductInfo.getInstance()
                        .getUpdateArtifacts(DeviceInfo.getInfo().isWindows())
                        .getTargetArtifact(),
                "Start");
        result.afterDownload = afterDownload;
        return result;
    }

    public static UpdateProduct getFM16Product(Consumer<AfterDownloadListener> afterDownload) {
        UpdateProduct result = new UpdateProduct("connect", "fm16", "ККТ");
        result.installPath = StartConstants.UPDATE_FIRMWARE_FOLDER;
        result.fileFormat = "fm16_%s.bin";
        result.afterDownload = afterDownload;
        return result;
    }

    public static UpdateProduct getComProxyProduct(Consumer<AfterDownloadListener> afterDownload) {
        UpdateProduct result = new UpdateProduct("ComProxy", "ComProxy", "COM Proxy");
        result.fileFormat = "com_proxy_update_%s.zip";
        result.afterDownload = afterDownload;
        return result;
    }

    private UpdateProduct(String project, String product, String description) {
        this.project = project;
        this.product = product;
        this.description = description;
    }

    public String getProject() {
        return project;
    }

    public String getProduct() {
        return product;
    }

    public String getDescription() {
        return description;
    }

    public Path getInstallPath() {
        return installPath;
    }

    public Path getFilePath(String file) {
        return installPath.resolve(String.format(fileFormat, file));
    }

    public void doAfterDownload(PatchResponseData responseData, Consumer<String> messageListener) {
        // A new listener is created on each call and passed straight to the callback on the
        // caller's thread.
        afterDownload.accept(new AfterDownloadListener(this, responseData, messageListener));
    }
}
