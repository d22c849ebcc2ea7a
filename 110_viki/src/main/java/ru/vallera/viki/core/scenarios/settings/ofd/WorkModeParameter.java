package ru.vallera.viki.core.scenarios.settings.ofd;

import java.util.Set;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.WorkMode;

/**
 * <p>Настройки параметров для {@link FNWorkModeEditScenario}.</p>
 *
 */
public class WorkModeParameter {

    /**
     * Настраиваемые флаги.
     */
    private final Set<WorkMode> workModes;
    /**
     * Переключатель режима отображения.
     */
    private final boolean agents;
    /**
     * Версия регистрации.
     */
    private final FFDVersion ffdVersion;
    /**
     * Является ли ККТ фискальным.
     */
    private final boolean isFiscal;

    /**
     * @param workModes режимы работы
     * @param agents    {@code true если отображать настройку агентов}
     */
    public WorkModeParameter(Set<WorkMode> workModes, boolean agents, FFDVersion ffdVersion, boolean isFiscal) {
        // The set is kept as given, so changes made through getWorkModes() reach the caller's own
        // set.
        this.workModes = workModes;
        // When true, the editor shows the agent settings. ffdVersion and isFiscal are passed along
        // unchanged.
        this.agents = agents;
        this.ffdVersion = ffdVersion;
        this.isFiscal = isFiscal;
    }

    /**
     * @return настраиваемые режимы работы
     */
    public Set<WorkMode> getWorkModes() {
        // Returns the same set that was passed to the constructor, not a copy.
        return workModes;
    }

    /**
     * @return {@code true если отображать настройку агентов}
     */
    public boolean isAgents() {
        return agents;
    }

    /**
     * @return версия регистрации
     */
    public FFDVersion getFfdVersion() {
        return ffdVersion;
    }

    /**
     * @return {@code true если устройство является фискальным регистратором}
     */
    public boolean isFiscal() {
        return isFiscal;
    }
}
