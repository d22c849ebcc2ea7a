/*
 * Lists the supported terminal models, each with its model ID and its own way of building a
 * DeviceInfo. DeviceInfo's static initializer calls getDeviceInfo with the configured model ID and
 * revision. That call maps the ID to a constant and builds the DeviceInfo on first use. The result
 * is cached in the constant and gets a memory size from the revision lookup. Every later call for
 * the same constant returns that cached object.
 */
package ru.vallera.pos.start;

import ru.vallera.pos.start.revision.DeviceRevision;
import ru.vallera.pos.start.revision.RevisionInfo;
import ru.vallera.viki.lang.VikiLang;

public enum VikiDevice {

    /**
     * The customer display is optional and the printer is external, so the printer port is set but
     * hasPrinter is false. No cash drawer is declared.
     */
    CLASSIC_15("CLASSIC-15") {
        @Override
        public DeviceInfo makeDeviceInfo() {
            return new DeviceInfo(this, VikiLang.getString("Models.VikiClassic"))
                    .screen(1366, 768).tiles(5, 4).withCardReader()
                    .withInternalDeviceBus("/dev/ttyS0", "/dev/ttyS3")
                    .withInternalCustomerDisplay(20, true).withExternalPrinter("/dev/ttyS1").usbSupport();
        }
    },
    /**
     * Same 1366 by 768 screen and 5 by 4 grid as CLASSIC_15. It has a built-in printer on ttyS0, a
     * required customer display and an internal drawer.
     */
    TOWER_15("TOWER-15") {
        @Override
        public DeviceInfo makeDeviceInfo() {
            return new DeviceInfo(this, VikiLang.getString("Models.VikiTower15"))
                    .screen(1366, 768).tiles(5, 4).withCardReader()
                    .withInternalDeviceBus("/dev/ttyS3")
                    .withInternalCustomerDisplay(20).withInternalCashDrawer()
                    .withPrinter("/dev/ttyS0").usbSupport();
        }

    },
    TOWER_10("TOWER-10") {
        @Override
        public DeviceInfo makeDeviceInfo() {
            return new DeviceInfo(this, VikiLang.getString("Models.VikiTower10"))
                    .screen(1024, 768).tiles(3, 4).withCardReader()
                    .withInternalDeviceBus("/dev/ttyS3")
                    .withInternalCustomerDisplay(20).withInternalCashDrawer()
                    .withPrinter("/dev/ttyS0").usbSupport();
        }
    },
    /**
     * The cash drawer is driven through the printer on ttyS1 instead of an internal drawer, and
     * the customer display line is 16 characters.
     */
    MINI_8("MINI-8") {
        @Override
        public DeviceInfo makeDeviceInfo() {
            return new DeviceInfo(this, VikiLang.getString("Models.VikiMini"))
                    .screen(1024, 768).tiles(3, 4).withCardReader()
                    .withInternalDeviceBus("/dev/ttyS3")
                    .withInternalCustomerDisplay(16).withPrinter("/dev/ttyS1")
                    .withCashDrawerViaPrinter().usbSupport();
        }
    },
    /**
     * The printer is internal and reached through the VikiDriver service, so no serial port is
     * recorded; the drawer is internal, not driven by the printer.
     */
    MINI_10("MINI-10") {
        @Override
        public DeviceInfo makeDeviceInfo() {
            return new DeviceInfo(this, VikiLang.getString("Models.VikiMini10"))
                    .screen(1280, 800).tiles(4, 4).withPrinter(null)
                    .withInternalCashDrawer().usbSupport();
        }
    },
    /**
     * Windows model with no serial peripherals; getResourceRoot and getSystemRoot return null for
     * it.
     */
    MICRO_WIN("MICRO_WIN") {
        @Override
        public DeviceInfo makeDeviceInfo() {
            return new DeviceInfo(this, VikiLang.getString("Models.VikiMicro"))
                    .screen(1280, 800).tiles(4, 4).windows().usbSupport();
        }
    },
    CYNELIN_START("CYNELIN_START") {
        @Override
        public DeviceInfo makeDeviceInfo() {
            return new DeviceInfo(this, VikiLang.getString("Models.CynelinStart"))
                    .screen(1024, 768).tiles(8, 5).windows().usbSupport();
        }
    },
    /**
     * Used for any model ID that matches no constant. It has no printer, drawer, display, card
     * reader or USB support.
     */
    UNSUPPORTED("UNSUPPORTED") {
        @Override
        public DeviceInfo makeDeviceInfo() {
            return new DeviceInfo(this, VikiLang.getString("Models.UnsupportedModel"))
                    .screen(1024, 768).tiles(3, 4);
        }
    },
    /**
     * Reached only when the configured ID is exactly "UNKNOWN"; any other unmatched ID gives
     * UNSUPPORTED.
     */
    UNKNOWN("UNKNOWN") {
        @Override
        public DeviceInfo makeDeviceInfo() {
            return new DeviceInfo(this, VikiLang.getString("Models.UnknownModel"))
                    .screen(1024, 768).tiles(3, 4);
        }
    }
    ;

    /**
     * Per-constant cache, filled on the first getDeviceInfo call.
     */
    private DeviceInfo info;
    private final String modelID;

    VikiDevice(String modelID) {
        this.modelID = modelID;
    }

    abstract DeviceInfo makeDeviceInfo();

    public static DeviceInfo getDeviceInfo(String modelID, String revision) {
        return getDeviceByModelID(modelID).getDeviceInfo(revision);
    }

    /**
     * The revision is applied only when the object is first built; once info is cached, the
     * revision passed on later calls is ignored.
     */
    private DeviceInfo getDeviceInfo(String revision) {
        if (info == null) {
            info = makeDeviceInfo();
            RevisionInfo revisionInfo = DeviceRevision.getRevisionInfo(this, revision);
            info.withMemory(revisionInfo.getMemory());
        }
        return info;
    }

    /**
     * A linear scan with UNSUPPORTED as the fallback. A null or unmatched ID never equals any
     * modelID, so it yields UNSUPPORTED rather than an exception.
     */
    private static VikiDevice getDeviceByModelID(String modelID) {
        VikiDevice result = UNSUPPORTED;
        for (VikiDevice device : VikiDevice.values()) {
            if (device.getModelID().equals(modelID)) {
                result = device;
            }
        }
        return result;
    }

    public String getModelID() {
        return modelID;
    }
}
