/*
 * Answer of GetDriverInfo: the driver version, protocol version and driver base version, each kept
 * as a string and not parsed.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.unsessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

public class GetDriverInfoResponse extends Response {
    private String driverVer;
    private String protocolVer;
    private String driverBaseVer;

    public String getDriverVer() {
        return driverVer;
    }

    public String getProtocolVer() {
        return protocolVer;
    }

    public String getDriverBaseVer() {
        return driverBaseVer;
    }
}
