package ru.cynelin.scanner;

import java.util.function.Consumer;

import ru.vallera.pos.HardwareModule;

/**
 * Hardware module for a serial barcode scanner that reports its input to a String consumer.
 */
public interface SerialBarcodeScanner extends HardwareModule {

    /**
     * Listens on every free port until the expected barcode is scanned on one of them.
     *
     * @param startScan gets the expected barcode once the ports listen (to show or print it), may be null
     * @param spinner   gets the progress messages
     * @return true if the scanner was found and connected
     */
    boolean searchDevice(String barcode, Consumer<String> startScan, Consumer<String> spinner);

    default void searchDevice(String originDevice) {
        searchDevice(originDevice, null, s -> {});
    }

    void stopSearch();

    void setListener(Consumer<String> listener);

    boolean isActive();

    /**
     * Disconnects the scanner and forgets its port.
     */
    void setInactive();

    default void setActive(boolean active) {
        if (!active) {
            setInactive();
        }
    }

    String getPort();
}
