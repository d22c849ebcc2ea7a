/*
 * Register part of a registration with fluent setters that return this, so a caller can chain
 * them. There are getters for regNum, address and mode, but none for location.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * The cash register of a registration: registration number, address, place of settlement, modes.
 */
public class Kkt {
    private String regNum;
    private String address;
    private String location;
    /**
     * Read by RegistrationInfo.getWorkModes; when it is null, no flag-based modes come from it.
     */
    private Mode mode;

    public String getRegNum() {
        return regNum;
    }

    public String getAddress() {
        return address;
    }

    public Mode getMode() {
        return mode;
    }

    public Kkt setRegNum(String regNum) {
        this.regNum = regNum;
        return this;
    }

    public Kkt setAddress(String address) {
        this.address = address;
        return this;
    }

    public Kkt setLocation(String location) {
        this.location = location;
        return this;
    }

    public Kkt setMode(Mode mode) {
        this.mode = mode;
        return this;
    }
}
