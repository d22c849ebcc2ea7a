/*
 * Drives a barcode scanner attached to a serial port. searchDevice opens every port that both the
 * system lists and SerialPortBridge offers for the scanner role, then calls waitFor on a fresh
 * awaiter, which a matching scan or stopSearch sets. Each open port feeds handleEvent, which
 * gathers text until a carriage return or 300 ms of silence. On a match, only the matching port is
 * reopened with the external listener, saved in ScannerSettings and marked used. start reopens the
 * saved port, and stop or setActive close and release it.
 */
package ru.cynelin.scanner;

import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static jssc.SerialPort.BAUDRATE_9600;
import static jssc.SerialPort.DATABITS_8;
import static jssc.SerialPort.PARITY_NONE;
import static jssc.SerialPort.STOPBITS_1;
import static org.apache.commons.lang3.StringUtils.isNoneBlank;
import static org.slf4j.LoggerFactory.getLogger;
import static ru.vallera.pos.settings.SettingsManager.getSettings;
import static ru.cynelin.start.services.mission_control.Constants.SCANNER;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import ru.vallera.pos.CashException;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.settings.ScannerSettings;
import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public class SerialBarcodeScannerImpl implements SerialBarcodeScanner {

    private static final Logger log = getLogger(SerialBarcodeScannerImpl.class);
    /**
     * Identifies this class to SerialPortBridge when a port is marked used and when it is
     * released.
     */
    private static final String PROVIDER_NAME = "SerialScanner";

    private final ScannerSettings settings;
    private SerialPort serialPort;
    private String port;
    private Consumer<String> listener;
    /**
     * Set to true only after every step of openPort succeeds, and cleared by closePort.
     */
    private boolean active;
    /**
     * Holds the ports opened during a search, keyed by name, so that closeAll can close them
     * again.
     */
    private Map<String, SerialPort> serialPorts;
    private VikiValueAwaiter<SerialBarcodeScanner> awaiter;

    public SerialBarcodeScannerImpl() {
        settings = getSettings(ScannerSettings.class);
    }

    @Override
    public void searchDevice(String expectedBarcode) {
        var ports = SerialPortBridge.getAvailablePorts(SCANNER);
        // Keeps the system order but drops any name the bridge does not offer: system COM1, COM3
        // with bridge COM3, COM4 gives only COM3.
        var availablePorts = Arrays.stream(SerialPortList.getPortNames())
            .filter(ports::contains)
            .collect(toList());

        serialPorts = new LinkedHashMap<>();
        for (var port : availablePorts) {
            var serialPort = new SerialPort(port);
            // A port that fails here is logged and left out of the map, and the search goes on
            // with the remaining ports.
            try {
                serialPort.openPort();
                serialPort.setParams(BAUDRATE_9600, DATABITS_8, STOPBITS_1, PARITY_NONE);
                serialPort.addEventListener(event -> handleEvent(
                    serialPort, event, barcode -> {
                        log.debug("Scanned barcode: \"{}\"", barcode);
                        if (StringUtils.equals(barcode, expectedBarcode)) {
                            // closeAll also closes the matching port, so openPort can reopen it
                            // with the regular listener in place of this search callback.
                            this.port = event.getPortName();
                            closeAll();
                            openPort();
                            ofNullable(awaiter).ifPresent(waiter -> waiter.set(this));
                            log.info("Scanner has found on port: {}", this.port);
                        }
                    }
                    ));
                serialPorts.put(port, serialPort);
            } catch (SerialPortException e) {
                log.warn("Skip port {} because {}", port, e.getExceptionType());
            }
        }

        log.debug("Start searching scanner on ports: [{}]", serialPorts.values().stream()
            .map(SerialPort::getPortName)
            .collect(joining(", ")));

        this.awaiter = new VikiValueAwaiter<>("Scanner Search");
        this.awaiter.waitFor();
    }

    /**
     * Polls the port until a part ends with a carriage return or until no data arrives for 300 ms.
     * The trimmed text goes to barcodeConsumer only when it is not blank.
     */
    private void handleEvent(SerialPort serialPort, SerialPortEvent event, Consumer<String> barcodeConsumer) {
        try {
            var barcodeBuffer = new StringBuilder();
            var partIndex = 1;

            // Read parts until a carriage return arrives or no data comes within the timeout
            var timer = Timer.of(Duration.ofMillis(300));
            do {
                // A null buffer means nothing has arrived yet, and the loop keeps polling until
                // the timer expires.
                var buffer = serialPort.readBytes();
                if (buffer != null) {
                    var part = new String(buffer);
                    barcodeBuffer.append(part);
                    log.debug("Part {} has been read: \"{}\"", partIndex++, part);

                    // For example, parts "4600" and "123\r" stop the loop here with "4600123\r" in
                    // the buffer, which is trimmed to "4600123" below.
                    if ("\r".equals(part.substring(part.length() - 1))) {
                        break;
                    }

                    ThreadUtils.sleep(10);
                    // Restarting the timer makes the 300 ms window count from the latest part, not
                    // from the first one.
                    timer.restart();
                }
            } while (timer.isNotExpired());

            if (barcodeBuffer.length() > 0) {
                ofNullable(barcodeConsumer)
                    .ifPresent(consumer -> {
                        var barcode = StringUtils.trimToEmpty(barcodeBuffer.toString());
                        if (isNoneBlank(barcode)) {
                            log.debug("Send event with barcode '{}'", barcode);
                            consumer.accept(barcode);
                        } else {
                            log.warn("Barcode is empty");
                        }
                    });
            }
        } catch (Exception ex) {
            log.error("Can't process scanner event from port {}. Error: {}",
                event.getPortName(), ex.getMessage()
            );
        }
    }

    @Override
    public void stopSearch() {
        closeAll();
        // Setting the awaiter lets a waiting searchDevice return even when no barcode matched.
        ofNullable(awaiter).ifPresent(waiter -> waiter.set(this));
    }

    private void closeAll() {
        // serialPorts stays null until the first search runs.
        if (serialPorts == null) {
            return;
        }

        for (var serialPort : serialPorts.values()) {
            try {
                if (serialPort.isOpened()) {
                    serialPort.closePort();
                }
            } catch (SerialPortException ex) {
                log.warn("Can't close port {}. Error: {}", serialPort.getPortName(), ex.getMessage());
            }
        }
    }

    /**
     * active is cleared first, so any failure leaves it false. The callback reads the listener and
     * serialPort fields at event time, so a later setListener call still takes effect.
     */
    private void openPort() throws CashException {
        try {
            this.active = false;
            this.serialPort = new SerialPort(this.port);
            this.serialPort.openPort();
            this.serialPort.setParams(BAUDRATE_9600, DATABITS_8, STOPBITS_1, PARITY_NONE);
            this.serialPort.addEventListener(event -> handleEvent(serialPort, event, listener));
            this.acquirePort();
            this.active = true;
        } catch (Exception ex) {
            throw new CashException(ex);
        }
    }

    private void closePort() throws CashException {
        try {
            if (serialPort != null && serialPort.isOpened()) {
                serialPort.closePort();
            }
        } catch (SerialPortException ex) {
            log.warn("Can't close {}. Exception is '{}'", serialPort.getPortName(), ex.getMessage());
        } finally {
            // Runs even if closing failed or no port was open, so the settings and bridge are
            // always released.
            this.active = false;
            this.releasePort();
        }
    }

    private void acquirePort() {
        // Saving the port in settings is what lets start reconnect to it later.
        settings.setPort(this.port);
        SerialPortBridge.markPortAsUsed(this.port, SCANNER, PROVIDER_NAME);
    }

    private void releasePort() {
        settings.setPort(null);
        SerialPortBridge.releasePort(this.port, SCANNER, PROVIDER_NAME);
    }

    @Override
    public void start() {
        // A null port means no scanner has been found yet, so nothing is opened; a failure is only
        // logged and leaves active false.
        port = settings.getPort();
        if (port != null) {
            try {
                openPort();
                log.debug("Scanner connected on port {}", port);
            } catch (Exception ex) {
                log.error("Can't connect scanner on start. Error: {}", ex.getMessage());
            }
        }
    }

    @Override
    public void stop() {
        closePort();
    }

    @Override
    public void setListener(Consumer<String> listener) {
        this.listener = listener;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public void setActive(boolean active) {
        // Closes and releases the port whatever value is passed.
        closePort();
    }

    @Override
    public String getPort() {
        return this.port;
    }

}
