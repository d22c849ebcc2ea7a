/*
 * Starts a Chromium-family executable as a separate Windows process and manages it through wmic
 * queries. The constructor fixes the executable path from the viki.browser.path property or the
 * subclass default, and setup records the port that subclasses put into the URL. launch then runs
 * the argument list built by createRunString. No handle to the started process is kept, so stop
 * finds the browser by matching its path inside process command lines, and getVersion asks wmic
 * for the file's version.
 */
package ru.vallera.viki.gwt.launcher.browser.windows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.launcher.LauncherUIInfo;
import ru.vallera.viki.gwt.launcher.browser.Browser;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.commandline.CommandLineService;

/**
 * Общие методы для workstation-версии KIOSK-браузера.
 */
public abstract class BrowserWindowsBase implements Browser {

    protected static final Logger log = LoggerFactory.getLogger(Browser.class);

    final static long SHUTDOWN_TIMEOUT = 10000; // 10 seconds

    protected Path BROWSER_PATH;
    protected int port;

    protected BrowserWindowsBase() {
        String browserPath = System.getProperty("viki.browser.path");
        // This calls the subclass override while the object is still being constructed, so that
        // override must not read subclass instance fields, which are not yet initialized.
        BROWSER_PATH = (browserPath != null) ? Paths.get(browserPath).toAbsolutePath() : getDefaultBrowserPath();
    }

    @Override
    public void launch() {
        internalOpenUrl(createRunString());
    }

    private void internalOpenUrl(List<String> params) {
        // Запускаем исполняемый файл браузера с заданными аргументами
        ProcessBuilder processBuilder = new ProcessBuilder(params);

        // The working directory is the executable's own folder, so relative paths used by the
        // child process resolve next to the browser.
        File directory = BROWSER_PATH.getParent().toFile();
        processBuilder.directory(directory);

        try {
            log.debug("Start browser: {}", String.join(" ", params));
            processBuilder.start();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot execute browser.", e);
        }
    }

    @Override
    public void stop(int code) {
        // Failures are only logged, so stop never throws.
        try {
            CommandLine commandLine = new CommandLineService(CommandLine.IGNORE);
            // ищем все подпроцессы и убиваем их
            commandLine.execCommand("wmic Path win32_process Where \"CommandLine Like '%" + toParameter() + "%'\" delete", SHUTDOWN_TIMEOUT);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    String toParameter() {
        // WQL string literals treat a backslash as an escape, so each one is doubled: C:\a\b.exe
        // becomes C:\\a\\b.exe.
        return StringUtils.replace(BROWSER_PATH.toString(), "\\", "\\\\");
    }

    /**
     * Формирует параметры для запуска браузера
     * 
     * @return список параметров
     */
    protected abstract List<String> createRunString();

    public abstract Path getDefaultBrowserPath();

    @Override
    public void setup(LauncherUIInfo settings, int port) {
        this.port = port;
        // here not stored settings
    }

    @Override
    public String getVersion() {
        try {
            CommandLine commandLine = VikiBundleManager.getBeanOptional(CommandLine.class).orElse(new CommandLineService());
            return commandLine
                    .execCommand("wmic datafile where \"name='" + toParameter() + "'\" get Version /value")
                    .stream()
                    .filter(StringUtils::isNoneBlank)
                    .map(s -> StringUtils.substringAfter(s, "="))
                    .findFirst()
                    .orElse(null);
        } catch (CommandLineException e) {
            log.warn("Can't detect browser version", e);
            return null;
        }
    }

    /**
     * Открывает переданный url в браузере
     * 
     * @param url адрес для открытия
     */
    public void openUrl(String url) {
        // Unlike launch, the URL is passed as a plain argument rather than through --app, and
        // incognito is not requested.
        internalOpenUrl(Arrays.asList(
                BROWSER_PATH.toString(),
                url,
                "--enable-leak-detection",
                "--crash-on-failure",
                "--no-sandbox"));
    }
}
