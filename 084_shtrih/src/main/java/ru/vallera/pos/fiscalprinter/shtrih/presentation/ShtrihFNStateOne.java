/*
 * Mutable holder for five values: a string number, a long document number, a string sign and two
 * ints. Each has a getter and a setter, and toString prints all five. Nothing is checked on set,
 * so strings stay null and numbers stay zero until a caller fills them.
 */
package ru.vallera.pos.fiscalprinter.shtrih.presentation;

public class ShtrihFNStateOne {

    private String fnNum;
    /**
     * A long, so it can hold numbers above the int range.
     */
    private long lastFdNum;
    private String lastFiscalSign;
    private int lifeState;
    private int fnCurrentDocument;

    public String getFnNum() {
        return fnNum;
    }

    public void setFnNum(String fnNum) {
        this.fnNum = fnNum;
    }

    public long getLastFdNum() {
        return lastFdNum;
    }

    public void setLastFdNum(long lastFdNum) {
        this.lastFdNum = lastFdNum;
    }

    @Override
    public String toString() {
        // Values are appended as they are, so an unset string prints as null.
        return "ShtrihFNStateOne{" +
                "fnNum=" + fnNum +
                ", lastFdNum=" + lastFdNum +
                ", lastFiscalSign=" + lastFiscalSign +
                ", lifeState=" + lifeState +
                ", fnCurrentDocument=" + fnCurrentDocument +
                '}';
    }

    public void setLastFiscalSign(String lastFiscalSign) {
        this.lastFiscalSign = lastFiscalSign;
    }

    public String getLastFiscalSign() {
        return lastFiscalSign;
    }

    public void setLifeState(int lifeState) {
        this.lifeState = lifeState;
    }

    public int getLifeState() {
        return lifeState;
    }

    public void setFnCurrentDocument(int fnCurrentDocument) {
        this.fnCurrentDocument = fnCurrentDocument;
    }

    public int getFnCurrentDocument() {
        return fnCurrentDocument;
    }
}
