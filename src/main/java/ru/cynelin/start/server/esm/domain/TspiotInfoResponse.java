/*
 * Answer to the ESM TS PIoT info request: the serial of the KKT being served.
 */
package ru.cynelin.start.server.esm.domain;

public class TspiotInfoResponse {
    private String kktSerial;

    public String getKktSerial() {
        return kktSerial;
    }
}
