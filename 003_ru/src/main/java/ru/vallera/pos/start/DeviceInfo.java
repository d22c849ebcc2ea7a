/*
 * Describes the hardware of the terminal this program runs on: screen size, tile grid, printer,
 * cash drawer, customer display, card reader, serial ports, operating system and memory. The
 * static initializer reads the configured model name and revision once, when the class loads, and
 * asks VikiDevice for the matching instance; getInfo and is then serve that single shared
 * instance. Instances are built only inside VikiDevice, by chaining the package-private builder
 * methods on a new DeviceInfo. withMemory is applied afterwards from the revision data. The only
 * state that changes after start-up is the banner flag.
 */
package ru.vallera.pos.start;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.vallera.pos.settings.DeviceInfoSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;

public class DeviceInfo {

    /**
     * Fixed when the class loads; a change of model in the settings takes effect only after a
     * restart.
     */
    private static final DeviceInfo currentDevice;

    static {
        DeviceInfoSettings settings = SettingsManager.getSettings(DeviceInfoSettings.class);
        currentDevice = VikiDevice.getDeviceInfo(settings.getModelName(), settings.getRevision());
    }

    private final VikiDevice vikiDevice;
    private final String modelName;

    /**
     * Defaults that hold when a model does not call withInternalCustomerDisplay, tiles or
     * withMemory: 20 characters per line, a 3 by 4 grid and memory 1.
     */
    private int customerDisplayLineLength = 20;
    private boolean hasPrinter;
    private boolean hasCustomerDisplay;
    private boolean hasCashDrawer;
    private boolean hasCardReader;
    private String printerSerialPort;
    private List<String> internalDeviceBusPorts = Collections.emptyList();
    private int displayWidth;
    private int displayHeight;
    private boolean hasCashDrawerViaPrinter;
    private int tilesColumns = 3;
    private int tilesRows = 4;
    private boolean isWindows;
    private boolean optionalCustomerDisplay;

    private int memory = 1;

    private boolean usbSupport;

    /**
     * The tiles format banner shows until the cashier dismisses it; it returns after a restart.
     */
    private boolean showBanner = true;
    private List<String> excludePorts = Collections.emptyList();

    DeviceInfo(VikiDevice vikiDevice, String modelName) {
        this.vikiDevice = vikiDevice;
        this.modelName = modelName;
    }

    public static DeviceInfo getInfo() {
        return currentDevice;
    }

    public static boolean is(VikiDevice device) {
        // Enum constants are singletons, so comparing references is enough.
        return currentDevice.vikiDevice == device;
    }

    /**
     * The VikiDriver print service (bin/armhf, "mini-10" profiles) runs only on MINI_10.
     */
    public static boolean isVikiDriverSupported() {
        return is(VikiDevice.MINI_10);
    }

    DeviceInfo withInternalDeviceBus(String... internalDeviceBus) {
        // A bus needs at least one port; both null and an empty varargs call are rejected.
        if (internalDeviceBus == null || internalDeviceBus.length == 0) {
            throw new IllegalArgumentException("Unable to use internal device bus without ports");
        }
        internalDeviceBusPorts = Arrays.asList(internalDeviceBus);
        return this;
    }

    DeviceInfo withInternalCustomerDisplay(int lineLength) {
        return withInternalCustomerDisplay(lineLength, false);
    }

    DeviceInfo withInternalCustomerDisplay(int lineLength, boolean isOptional) {
        this.customerDisplayLineLength = lineLength;
        this.optionalCustomerDisplay = isOptional;
        hasCustomerDisplay = true;
        return this;
    }

    DeviceInfo withCardReader() {
        hasCardReader = true;
        return this;
    }

    /**
     * Records the port only. hasPrinter stays false, so a model with an external printer reports
     * no printer of its own.
     */
    DeviceInfo withExternalPrinter(String printerSerialPort) {
        this.printerSerialPort = printerSerialPort;
        return this;
    }

    /**
     * Passing null is allowed; it means a printer exists but has no serial port (see MINI_10).
     */
    DeviceInfo withPrinter(String printerSerialPort) {
        this.printerSerialPort = printerSerialPort;
        hasPrinter = true;
        return this;
    }

    DeviceInfo withInternalCashDrawer() {
        hasCashDrawer = true;
        return this;
    }

    /**
     * Also sets hasCashDrawer, so callers that only check hasCashDrawer still find the drawer.
     */
    public DeviceInfo withCashDrawerViaPrinter() {
        hasCashDrawer = true;
        hasCashDrawerViaPrinter = true;
        return this;
    }

    public DeviceInfo usbSupport() {
        usbSupport = true;
        return this;
    }

    DeviceInfo screen(int displayWidth, int displayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        return this;
    }

    DeviceInfo tiles(int tilesColumns, int tilesRows) {
        this.tilesColumns = tilesColumns;
        this.tilesRows = tilesRows;
        return this;
    }

    public int getTilesColumns() {
        return tilesColumns;
    }

    public int getTilesRows() {
        return tilesRows;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public String getPrinterSerialPort() {
        return printerSerialPort;
    }

    public boolean hasCashDrawer() {
        return hasCashDrawer;
    }

    public boolean hasCashDrawerViaPrinter() {
        return hasCashDrawerViaPrinter;
    }

    public boolean hasPrinter() {
        return hasPrinter;
    }

    public boolean hasCustomerDisplay() {
        return hasCustomerDisplay;
    }

    public String getModelName() {
        return modelName;
    }

    public int getCustomerDisplayLineLength() {
        return customerDisplayLineLength;
    }

    public VikiDevice getVikiDevice() {
        return vikiDevice;
    }

    public List<String> getInternalDeviceBusPorts() {
        return internalDeviceBusPorts;
    }

    public boolean hasCardReader() {
        return hasCardReader;
    }

    DeviceInfo windows() {
        isWindows = true;
        return this;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public boolean isLinux() {
        // Any model not marked with windows counts as Linux, including UNSUPPORTED and UNKNOWN.
        return !isWindows;
    }
    
    public boolean hasOptionalCustomerDisplay() {
    	return optionalCustomerDisplay;
    }
    
    /**
     * Returns void, unlike the other builders, so it cannot be chained. VikiDevice calls it after
     * makeDeviceInfo.
     */
    void withMemory(int memory) {
    	this.memory = memory;
    }
    
    public int getMemory() {
    	return memory;
    }

    public boolean isUsbSupported () {
        return usbSupport;
    }

    /**
     * Serial ports never offered to any module.
     */
    public List<String> getExcludePorts() {
        return excludePorts;
    }

    public boolean isShowBanner() {
        return showBanner;
    }

    public void hideBanner() {
        // The instance is shared and lives as long as the process, so the banner stays hidden
        // until the program restarts.
        showBanner = false;
    }

    public String getSizesDescription() {
        // Fills the localized text with columns then rows; for TOWER_15 that is 5 and 4.
        return V.L("Shifts.Banner.TilesFormat", tilesColumns, tilesRows);
    }

    /**
     * Classpath folder with the system files of this model, or null when the model has none
     * (Windows models).
     */
    public String getResourceRoot() {
        // Built from the model ID, for example "system/TOWER-15" for TOWER_15.
        return isWindows ? null : "system/" + vikiDevice.getModelID();
    }

    /**
     * Where the system files of getResourceRoot are written.
     */
    public String getSystemRoot() {
        return isWindows ? null : "/";
    }
}
