/*
 * Holds the register's work-mode flags and automat number for a registration command.
 * RegistrationRequest builds one through the chained setters and nests it in Kkt. Booleans left
 * unset stay false, and automatNum stays null.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

import com.fasterxml.jackson.annotation.JsonAlias;

public class Mode {
    private boolean encryptData;
    private boolean offline;
    private boolean forService;
    /**
     * JsonAlias lets this field also be read from the upper-case key ASBSO when deserialized,
     * besides its own field name.
     */
    @JsonAlias("ASBSO")
    private boolean asbso;
    private boolean forInternet;
    private boolean automat;
    /**
     * The only non-boolean field. RegistrationRequest fills it from the registration data whether
     * or not the automat flag is set.
     */
    private String automatNum;
    private boolean forExcisableGoods;
    private boolean autoMode;
    private boolean forGambling;
    private boolean forLottery;

    public boolean isEncryptData() {
        return encryptData;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isForService() {
        return forService;
    }

    public boolean isAsbso() {
        return asbso;
    }

    public boolean isForInternet() {
        return forInternet;
    }

    public boolean isAutomat() {
        return automat;
    }

    public String getAutomatNum() {
        return automatNum;
    }

    public boolean isForExcisableGoods() {
        return forExcisableGoods;
    }

    public boolean isAutoMode() {
        return autoMode;
    }

    public boolean isForGambling() {
        return forGambling;
    }

    public boolean isForLottery() {
        return forLottery;
    }

    /**
     * Each setter returns this so a whole Mode can be built in one expression. Setting the same
     * flag twice keeps the last value.
     */
    public Mode setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
        return this;
    }

    public Mode setOffline(boolean offline) {
        this.offline = offline;
        return this;
    }

    public Mode setForService(boolean forService) {
        this.forService = forService;
        return this;
    }

    public Mode setAsbso(boolean asbso) {
        this.asbso = asbso;
        return this;
    }

    public Mode setForInternet(boolean forInternet) {
        this.forInternet = forInternet;
        return this;
    }

    /**
     * RegistrationRequest sets this flag and autoMode from the same AUTOMATIC work mode, so in
     * that path the two always match.
     */
    public Mode setAutomat(boolean automat) {
        this.automat = automat;
        return this;
    }

    public Mode setAutomatNum(String automatNum) {
        this.automatNum = automatNum;
        return this;
    }

    public Mode setForExcisableGoods(boolean forExcisableGoods) {
        this.forExcisableGoods = forExcisableGoods;
        return this;
    }

    public Mode setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
        return this;
    }

    public Mode setForGambling(boolean forGambling) {
        this.forGambling = forGambling;
        return this;
    }

    public Mode setForLottery(boolean forLottery) {
        this.forLottery = forLottery;
        return this;
    }
}
