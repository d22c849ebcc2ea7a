/*
 * Holds the registration read from the device and turns its raw parts into the program's enum
 * sets. getWorkModes merges the boolean flags of kkt.mode with the agent codes, and getTaxModes
 * maps the tax system numbers. Each call builds a new EnumSet, which is empty when its source
 * parts are null.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.Set;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;

/**
 * The registration kept in the FN, in the form the registration request sends it.
 */
public class RegistrationInfo {
    private LocalDateTime dateTime;
    private Owner owner;
    private Kkt kkt;
    private Ofd ofd;
    private Integer[] taxSystem;
    private Integer[] agent;

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public Owner getOwner() {
        return owner;
    }

    public Kkt getKkt() {
        return kkt;
    }

    public Ofd getOfd() {
        return ofd;
    }

    /**
     * The mode flags of the register and the agent kinds by their Mercury codes.
     */
    public Set<WorkMode> getWorkModes() {
        Set<WorkMode> result = EnumSet.noneOf(WorkMode.class);
        // A missing kkt or mode gives no flag-based modes, but the agent codes below are still
        // read.
        Mode mode = kkt != null ? kkt.getMode() : null;
        if (mode != null) {
            addIf(result, mode.isEncryptData(), WorkMode.CIPHER);
            addIf(result, mode.isOffline(), WorkMode.AUTONOMIC);
            addIf(result, mode.isAutomat(), WorkMode.AUTOMATIC);
            addIf(result, mode.isForService(), WorkMode.SERVICES);
            addIf(result, mode.isAsbso(), WorkMode.BSO);
            addIf(result, mode.isForInternet(), WorkMode.INTERNET);
            addIf(result, mode.isForExcisableGoods(), WorkMode.EXCISE);
            addIf(result, mode.isForGambling(), WorkMode.GAMBLING);
            addIf(result, mode.isForLottery(), WorkMode.LOTTERY);
        }
        // Each agent code is checked against every WorkMode, and only modes marked availableAgent
        // can match. EnumSet keeps one copy of each mode, so duplicate codes add nothing.
        if (agent != null) {
            for (Integer code : agent) {
                for (WorkMode w : WorkMode.values()) {
                    // code != null is tested before the comparison, so a null entry in the array
                    // matches no mode.
                    addIf(result, w.availableAgent() && code != null && w.getMercuryCode() == code, w);
                }
            }
        }
        return result;
    }

    public Set<TaxMode> getTaxModes() {
        Set<TaxMode> result = EnumSet.noneOf(TaxMode.class);
        if (taxSystem != null) {
            for (Integer n : taxSystem) {
                // Null entries, and numbers for which forNumber gives null, are skipped, so an
                // unknown tax number does not fail the call.
                TaxMode t = n != null ? TaxMode.forNumber(n.shortValue()) : null;
                if (t != null) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    private static void addIf(Set<WorkMode> modes, boolean condition, WorkMode mode) {
        if (condition) {
            modes.add(mode);
        }
    }
}
