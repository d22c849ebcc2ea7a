/*
 * Holds one code's check result from the local module: its printable view, blocked flag, GTIN and
 * code string.
 */
package ru.cynelin.start.server.localcrpt.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CisInfoData {

    private String printView;

    /**
     * The JSON key is "isBlocked", which Jackson would otherwise not match to a field named
     * blocked.
     */
    @JsonProperty("isBlocked")
    private boolean blocked;
    private String gtin;
    private String cis;

    /**
     * A public no-arg constructor, which lets Jackson create the object before filling it through
     * setters.
     */
    public CisInfoData() {
    }

    public String getPrintView() {
        return printView;
    }

    public void setPrintView(String printView) {
        this.printView = printView;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getGtin() {
        return gtin;
    }

    public void setGtin(String gtin) {
        this.gtin = gtin;
    }

    public String getCis() {
        return cis;
    }

    public void setCis(String cis) {
        this.cis = cis;
    }

    /**
     * Prints the flag under the JSON name isBlocked, which makes it easy to compare with the raw
     * reply.
     */
    @Override
    public String toString() {
        return "CisInfoData{" +
                "printView='" + printView + '\'' +
                ", isBlocked=" + blocked +
                ", gtin='" + gtin + '\'' +
                ", cis='" + cis + '\'' +
                '}';
    }
}
