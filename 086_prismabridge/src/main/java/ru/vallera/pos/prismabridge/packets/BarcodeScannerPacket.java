/*
 * Scanner packets that carry only a mode: one factory for a barcode that was not found and one for
 * a scan outside a check. The public constructor accepts any mode.
 */
package ru.vallera.pos.prismabridge.packets;

public class BarcodeScannerPacket extends DefaultPacket {
    private static final long NOT_FOUND_BARCODE_MODE = 112L;
    private static final long SCAN_OUT_CHECK_MODE = 62L;

    public BarcodeScannerPacket(long mode) {
        super(mode);
    }

    public static BarcodeScannerPacket createNotFoundBarcodePacket() {
        return new BarcodeScannerPacket(NOT_FOUND_BARCODE_MODE);
    }

    public static BarcodeScannerPacket createScanOutCheckPacket() {
        return new BarcodeScannerPacket(SCAN_OUT_CHECK_MODE);
    }
}
