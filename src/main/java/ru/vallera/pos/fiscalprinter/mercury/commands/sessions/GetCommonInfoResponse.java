/*
 * Device data from GetCommonInfo: serial, model, firmware, the FFD version the register supports,
 * and the line widths of its fonts.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Response;
import ru.cynelin.semver.Version;

public class GetCommonInfoResponse extends Response {
    private String kktNum;
    private String model;
    private String programVer;
    private String ffdKktVer;
    /**
     * Characters per line of each font, the normal font first.
     */
    private int[] cpl;

    public String getKktNum() {
        return kktNum;
    }

    public String getModel() {
        return model;
    }

    public String getProgramVer() {
        return programVer;
    }

    /**
     * Parses the stored string on each call instead of keeping the parsed Version.
     */
    public Version getFfdKktVer() {
        return Version.of(ffdKktVer);
    }

    /**
     * Returns the array itself, so a caller that changes it changes this response.
     */
    public int[] getCpl() {
        return cpl;
    }
}
