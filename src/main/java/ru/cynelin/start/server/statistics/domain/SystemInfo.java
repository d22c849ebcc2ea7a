/*
 * Holds the register's hardware and OS description for the statistics report. It is filled through
 * chained setters that each return this. Every field is boxed or a String, so any value not set
 * stays null.
 */
package ru.cynelin.start.server.statistics.domain;

/**
 * The hardware and system of the register.
 */
public class SystemInfo {
    private Integer screenWidth;
    private Integer screenHeight;
    private String OSName;
    private String OSVersion;
    private Integer memory;
    private String OSArchitecture;
    /**
     * Physical and logical core counts are stored independently; nothing checks that one is at
     * least the other.
     */
    private Integer cpuCores;
    private Integer cpuLogicalCores;
    private String cpuName;
    private String deviceName;
    private String deviceVendor;

    /**
     * Returning this lets a report be built in one expression, for example new
     * SystemInfo().setScreenWidth(1920).setScreenHeight(1080).
     */
    public SystemInfo setScreenWidth(Integer screenWidth) {
        this.screenWidth = screenWidth;
        return this;
    }

    public SystemInfo setScreenHeight(Integer screenHeight) {
        this.screenHeight = screenHeight;
        return this;
    }

    public SystemInfo setOSName(String OSName) {
        this.OSName = OSName;
        return this;
    }

    public SystemInfo setOSVersion(String OSVersion) {
        this.OSVersion = OSVersion;
        return this;
    }

    /**
     * Stored exactly as given; no unit conversion happens here.
     */
    public SystemInfo setMemory(Integer memory) {
        this.memory = memory;
        return this;
    }

    public SystemInfo setOSArchitecture(String OSArchitecture) {
        this.OSArchitecture = OSArchitecture;
        return this;
    }

    public SystemInfo setCpuCores(Integer cpuCores) {
        this.cpuCores = cpuCores;
        return this;
    }

    public SystemInfo setCpuLogicalCores(Integer cpuLogicalCores) {
        this.cpuLogicalCores = cpuLogicalCores;
        return this;
    }

    public SystemInfo setCpuName(String cpuName) {
        this.cpuName = cpuName;
        return this;
    }

    public SystemInfo setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public SystemInfo setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
        return this;
    }

    /**
     * Returns null if setScreenWidth was never called.
     */
    public Integer getScreenWidth() {
        return screenWidth;
    }

    public Integer getScreenHeight() {
        return screenHeight;
    }

    public String getOSName() {
        return OSName;
    }

    public String getOSVersion() {
        return OSVersion;
    }

    public Integer getMemory() {
        return memory;
    }

    public String getOSArchitecture() {
        return OSArchitecture;
    }

    public Integer getCpuCores() {
        return cpuCores;
    }

    public Integer getCpuLogicalCores() {
        return cpuLogicalCores;
    }

    public String getCpuName() {
        return cpuName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Independent of deviceName; either may be null while the other is set.
     */
    public String getDeviceVendor() {
        return deviceVendor;
    }
}
