/*
 * Holds one register as the ESM reports it: the KKT serial, the FN serial and the KKT INN. Plain
 * getters and setters store the values unchecked, nulls included.
 */
package ru.cynelin.start.server.esm.domain;

/**
 * A fiscal register (KKT) the ESM sees.
 */
public class DkktInfo {
    private String kktSerial;
    private String fnSerial;
    private String kktInn;

    public String getKktSerial() {
        return kktSerial;
    }

    public void setKktSerial(String kktSerial) {
        this.kktSerial = kktSerial;
    }

    public String getFnSerial() {
        return fnSerial;
    }

    public void setFnSerial(String fnSerial) {
        this.fnSerial = fnSerial;
    }

    public String getKktInn() {
        return kktInn;
    }

    public void setKktInn(String kktInn) {
        this.kktInn = kktInn;
    }
}
