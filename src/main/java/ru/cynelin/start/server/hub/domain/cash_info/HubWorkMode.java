/*
 * Maps the hub's names for register work modes one to one onto the fiscal printer's WorkMode
 * values and converts sets between the two.
 */
package ru.cynelin.start.server.hub.domain.cash_info;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import ru.vallera.pos.fiscalprinter.WorkMode;

/**
 * The register work modes (without the agent ones) as the hub names them.
 */
public enum HubWorkMode {
    CIPHER(WorkMode.CIPHER),
    AUTONOMIC(WorkMode.AUTONOMIC),
    AUTOMATIC(WorkMode.AUTOMATIC),
    SERVICES(WorkMode.SERVICES),
    BSO(WorkMode.BSO),
    INTERNET(WorkMode.INTERNET),
    EXCISE(WorkMode.EXCISE),
    GAMBLING(WorkMode.GAMBLING),
    LOTTERY(WorkMode.LOTTERY);

    private final WorkMode workMode;

    HubWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public static Set<HubWorkMode> fromWorkModes(Set<WorkMode> workModes) {
        // EnumSet keeps the result in the enum's declaration order.
        Set<HubWorkMode> result = EnumSet.noneOf(HubWorkMode.class);
        for (HubWorkMode mode : values()) {
            // A null input set gives an empty result instead of failing, and WorkMode values not
            // listed in this enum are skipped.
            if (workModes != null && workModes.contains(mode.workMode)) {
                result.add(mode);
            }
        }
        return result;
    }

    /**
     * Returns a modifiable set.
     */
    public static Set<WorkMode> toWorkModes(Set<HubWorkMode> modes) {
        // A null input gives an empty set rather than null.
        Set<WorkMode> result = new HashSet<>();
        if (modes != null) {
            modes.forEach(m -> result.add(m.workMode));
        }
        return result;
    }
}
