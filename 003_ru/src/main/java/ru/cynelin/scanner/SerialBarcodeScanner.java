package ru.cynelin.scanner;

import java.util.function.Consumer;

import ru.vallera.pos.HardwareModule;

/**
 * Hardware module for a serial barcode scanner that reports its input to a String consumer.
 */
public interface SerialBarcodeScanner extends HardwareModule {

    void searchDevice(String originDevice);

    void stopSearch();

    void setListener(Consumer<String> listener);

    boolean isActive();

    void setActive(boolean active);

    String getPort();
}
