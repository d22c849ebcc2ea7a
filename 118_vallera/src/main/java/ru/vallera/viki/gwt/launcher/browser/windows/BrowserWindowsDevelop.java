package ru.vallera.viki.gwt.launcher.browser.windows;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineService;

public class BrowserWindowsDevelop extends BrowserWindowsBase {

    @Override
    protected List<String> createRunString() {
        return Arrays.asList(
                BROWSER_PATH.toString(),
                // if system property app mode is set, it will create a window with no browser
                // chrome, like " --kiosk"
                System.getProperty("viki.browser.mode", "--app=") + "http://localhost:" + port,
                "--enable-leak-detection",
                "--crash-on-failure",
                "--incognito",
                "--no-sandbox");
    }

    @Override
    public void launch() {
        stopBeforeStart();
        super.launch();
    }

    private void stopBeforeStart() {
        try {
            // Unlike stop in the base class, this pattern has no leading %, so only command lines
            // that start with the path match.
            CommandLine commandLine = new CommandLineService(CommandLine.IGNORE);
            // ищем все подпроцессы и убиваем их
            commandLine.execCommand("wmic Path win32_process Where \"CommandLine Like '" + toParameter() + "%'\" delete", SHUTDOWN_TIMEOUT);
        } catch (Exception e) {
            // A failed cleanup is only logged, and the launch still goes ahead.
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public Path getDefaultBrowserPath() {
        return Paths.get("C:/Program Files (x86)/Google/Chrome/Application/chrome.exe");
    }
}
