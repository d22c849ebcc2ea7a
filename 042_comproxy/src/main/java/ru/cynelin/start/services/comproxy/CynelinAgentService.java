/*
 * Stops a companion agent process on Windows. If the verbose listing of its scheduled task has a
 * line ending in AgentService.exe, the task is deleted; the process tree is then force-killed with
 * TASKKILL. stopCynelinAgent does nothing on other systems, when not running as administrator, or
 * when the debug flag is set and the stop is not forced.
 */
package ru.cynelin.start.services.comproxy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.StartSystemInfo;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.utils.DebugUtils;

public class CynelinAgentService {

    private static final Logger log = LoggerFactory.getLogger(CynelinAgentService.class);
    private final CommandLine commandLine;

    private static final String CYNELIN_AGENT_TASK = "CynelinAgentService";

    private static final String CYNELIN_AGENT_APP = "AgentService.exe";
    private static final String SCHTASKS_DELETE = String.format("SCHTASKS /Delete /TN %s /F", CYNELIN_AGENT_TASK);
    private static final String SCHTASKS_CHECK = String.format("SCHTASKS /Query /TN %s /FO LIST /V", CYNELIN_AGENT_TASK);
    private static final String STOP_AGENT = String.format("TASKKILL /im %s /t /f", CYNELIN_AGENT_APP);

    public CynelinAgentService(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Non-forced variant, so the debug flag still leaves the running process alone.
     */
    public void stopCynelinAgent() {
        this.stopCynelinAgent(false);
    }

    public void stopCynelinAgent(boolean forceKill) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return;
        }

        // Если включен режим отладки и остановка не принудительная, то процесс не трогаем
        if (!forceKill && DebugUtils.hasDebugFlag()) {
            return;
        }

        if (StartSystemInfo.isNotAsAdministratorRunning()) {
            return;
        }

        // The task is deleted only when the query found it, while the kill runs in every case that
        // gets this far.
        if (hasCynelinAgentAutorun()) {
            deleteCynelinAgentAutorun();
        }

        killCynelinAgentApp();

    }

    /**
     * Any trimmed line ending in AgentService.exe counts, compared case-insensitively; a failed
     * query counts as no task.
     */
    private boolean hasCynelinAgentAutorun() {
        try {
            return commandLine.execCommand(SCHTASKS_CHECK).stream()
                    .anyMatch(s -> StringUtils.endsWithIgnoreCase(s.trim(), CYNELIN_AGENT_APP));
        } catch (CommandLineException ex) {
            // ничего не делаем
        }
        return false;
    }

    private void killCynelinAgentApp() {
        try {
            commandLine.execCommand(STOP_AGENT);
        } catch (CommandLineException e) {
            // Ошибка не такая уж и критическая, но все же лучше предупредить
            log.warn("Не удалось остановить приложение «Дримкас\u00a0Агент»");
        }
    }

    private void deleteCynelinAgentAutorun() {
        try {
            commandLine.execCommand(SCHTASKS_DELETE);
        } catch (CommandLineException e) {
            // Если предыдущие исключения не случились, то эта ошибка означает, что задание все-таки есть,
            // но сейчас не удается его удалить. Важная ошибка
            log.error("Не удалось удалить задание\nдля запуска приложения «Дримкас\u00a0Агент»");
        }
    }
}
