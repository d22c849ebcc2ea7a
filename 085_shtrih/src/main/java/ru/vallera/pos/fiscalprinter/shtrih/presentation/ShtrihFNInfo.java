/*
 * Mutable holder for a test flag and a version string; until they are set, they read false and
 * null.
 */
package ru.vallera.pos.fiscalprinter.shtrih.presentation;

public class ShtrihFNInfo {
    private boolean test;
    private String version;

    public ShtrihFNInfo() {}

    public void setTest(boolean test) {this.test = test;}

    public boolean isTest() {return test;}

    public void setVersion(String version) {this.version = version;}

    public String getVersion() {return version;}

}
