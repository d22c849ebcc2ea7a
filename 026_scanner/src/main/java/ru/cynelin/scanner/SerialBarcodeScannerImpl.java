/*
 * Drives a barcode scanner on a serial port: it first finds which port the scanner is on, then
 * keeps one connection open and passes each scanned code to a listener. searchDevice opens every
 * allowed port at 9600 baud, 8 data bits, 1 stop bit and no parity, and waits on an awaiter. The
 * probe listeners and stopSearch both set that awaiter. When the expected barcode arrives, all
 * probe ports are closed and the matching one is reopened as the live connection. handleEvent
 * serves both probe and live ports. Port appear and disappear callbacks reconnect or release the
 * port, but they are ignored while searchInProgress is set.
 */
package ru.cynelin.scanner;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.settings.ScannerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.utils.NativeUtils;
import ru.vallera.pos.utils.USBDeviceType;
import ru.vallera.utils.FilesUtils;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public class SerialBarcodeScannerImpl implements SerialBarcodeScanner, BarcodeScannerModule {

    private static final Logger log = LoggerFactory.getLogger(SerialBarcodeScannerImpl.class);

    private static final String PROVIDER_NAME = "SerialScanner";

    private final ScannerSettings settings = SettingsManager.getSettings(ScannerSettings.class);

    /**
     * The live connection. It is separate from serialPorts, which holds only the probe ports
     * opened during a search and is emptied by closeAll.
     */
    private SerialPort serialPort;
    private String port;
    private Consumer<String> listener;
    /**
     * Set true only in openAndAcquire after a successful open. It is reset by searchDevice, start,
     * openPort and closePort.
     */
    private boolean active;
    private final List<SerialPort> serialPorts = Collections.synchronizedList(new ArrayList<>());
    /**
     * A new awaiter is created for each search. The probe listeners, stopSearch and a failed port
     * resolution set it to end the wait.
     */
    private VikiValueAwaiter<SerialBarcodeScanner> awaiter;
    private final AtomicBoolean searchInProgress = new AtomicBoolean(false);

    public SerialBarcodeScannerImpl(String port) {
        this.port = port;
    }

    public SerialBarcodeScannerImpl() {
    }

    /**
     * Equality and hashCode depend only on port, so two instances with null ports are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SerialBarcodeScannerImpl)) return false;

        SerialBarcodeScannerImpl that = (SerialBarcodeScannerImpl) o;

        return Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return port != null ? port.hashCode() : 0;
    }

    @Override
    public boolean searchDevice(String barcode, Consumer<String> startScan, Consumer<String> spinner) {

        spinner.accept("Определение доступных портов");

        // опрашиваем только порты, доступные для сканера
        searchInProgress.set(true);
        // Keeps only the ports that the bridge allows for the scanner and that the operating
        // system currently lists.
        List<String> ports = SerialPortBridge.getAvailablePorts(Constants.SCANNER);
        List<String> availablePorts = Arrays.stream(SerialPortList.getPortNames())
            .filter(ports::contains)
            .collect(Collectors.toList());

        serialPorts.clear();

        active = false;
        for (String port : availablePorts) {
            SerialPort serialPort = new SerialPort(port);
            try {
                serialPort.openPort();
                serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                // Each probe port compares each scanned code with the expected barcode. Any other
                // code is only logged.
                serialPort.addEventListener((event) -> handleEvent(serialPort, event, (bcd) -> {
                    log.debug("Scanned barcode: \"{}\"", bcd);
                    if (StringUtils.equals(bcd, barcode)) {
                        // The matching port is still held open by its probe, so all probes are
                        // closed first to let openPort open it again.
                        closeAll();
                        this.port = NativeUtils.getInstance().resolveUSBPort(event.getPort().getPortName(), USBDeviceType.SCANNER);
                        // If no USB port name can be resolved, the wait ends with active still
                        // false, so searchDevice returns false.
                        if (this.port == null) {
                            Optional.ofNullable(this.awaiter).ifPresent(a -> a.set(this));
                            return;
                        }
                        spinner.accept(String.format("Сканер найден на порту %s\nПодключение", event.getPort().getPortName()));
                        openPort();
                        Optional.ofNullable(this.awaiter).ifPresent(a -> a.set(this));
                        log.info("Scanner has found on port: {}", this.port);
                    }
                }));
                serialPorts.add(serialPort);
            } catch (SerialPortException e) {
                log.warn("Skip port {} because {}", port, e.getExceptionType());
            }
        }

        log.debug("Start searching scanner on ports: [" + serialPorts.stream().map(SerialPort::getPortName).collect(Collectors.joining(", ")) + "]");
        Optional.ofNullable(startScan).ifPresent((l)->l.accept(barcode));
        awaiter = new VikiValueAwaiter<>("Scanner Search");
        awaiter.waitFor();
        // Cleared only after the wait returns, so port callbacks stay ignored for the whole
        // search.
        searchInProgress.set(false); // Мы уже нашли то что нашли или кинули искать ....

        // True only if the matching port was reopened successfully in the probe listener.
        return isActive();
    }

    private void handleEvent(SerialPort serialPort, SerialPortEvent event, Consumer<String> barcodeListener) {
        try {
            StringBuilder barcodeBuffer = new StringBuilder();
            int i = 1;
            // The 300 ms timer restarts after each chunk that arrives, so reading ends after 300
            // ms with no data, or at once on a carriage return.
            Timer timer = Timer.of(Duration.ofMillis(300));
            do {
                byte[] buffer = serialPort.readBytes();
                if (buffer != null) {
                    String part = new String(buffer);
                    barcodeBuffer.append(part);
                    log.debug("Part {} has been read: \"{}\" from {}", i++, part, serialPort.getPortName());
                    // For example, a chunk "4601234567890\r" breaks the loop, and trimming yields
                    // "4601234567890". A code split across chunks without a final \r waits for the
                    // timer instead.
                    if ("\r".equals(part.substring(part.length() - 1))) {
                        break;
                    }
                    // A short pause between reads lets the rest of the code arrive in fewer
                    // chunks.
                    ThreadUtils.sleep(10L);
                    timer.restart();
                }
            } while (timer.isNotExpired());
            if (barcodeBuffer.length() > 0) {
                String barcode = StringUtils.trimToEmpty(barcodeBuffer.toString());
                if (StringUtils.isBlank(barcode)) {
                    log.warn("Barcode from {} is empty. Returning...", serialPort.getPortName());
                } else {
                    // With barcode transfer enabled, a code the translator accepts is consumed
                    // there and never reaches the listener.
                    if (settings.isTransferBarcode() && BarcodeTranslator.INSTANCE.transfer(barcode)) return;

                    Optional.ofNullable(barcodeListener).ifPresent((l) -> {
                        log.debug("Send event with barcode '{}' from {}", barcode, serialPort.getPortName());
                        l.accept(barcode);
                    });
                }
            }
        } catch (Exception e) {
            log.error("Can't process scanner event from port {}. Error: {}", event.getPort().getPortName(), e.getMessage());
        }
    }

    @Override
    public void stopSearch() {
        // Ends a running search without a match. active is not changed here, so searchDevice
        // returns its current value.
        closeAll();
        Optional.ofNullable(awaiter).ifPresent(a -> a.set(this));
    }

    private void closeAll() {
        for (SerialPort serialPort : serialPorts) {
            try {
                if (serialPort.isOpened()) {
                    serialPort.closePort();
                }
            } catch (Exception e) {
                log.warn("Can't close port {}. Error: {}", serialPort.getPortName(), e.getMessage());
            }
        }
        serialPorts.clear();
    }

    @Override
    public void start() {
        active = false;

        //есть порт но число фейковое такое ----
        if (this.port != null && !StringUtils.equals(this.port, USBDeviceType.SCANNER.getSymLinkString())) {
            openPort();
        }
    }

    private void openPort() throws CashException {
        active = false;
        // Nothing is opened if the symlinked device does not appear in time.
        if (waitPortExists(port)) {
            openAndAcquire();
        }
    }

    private void openAndAcquire() {
        try {
            // If the connection is already open, it is reused without being acquired again, but
            // active is still set true.
            if (serialPort == null || !serialPort.isOpened()) {
                serialPort = new SerialPort(port);
                serialPort.openPort();
                serialPort.setParams(
                    SerialPort.BAUDRATE_9600,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE
                );
                // The lambda reads this.listener on each event, so a listener set after connecting
                // still receives codes.
                serialPort.addEventListener((event) -> {
                    handleEvent(serialPort, event, this.listener);
                });
                acquirePort();
            }
            active = true;
            log.debug("Scanner connected on the port {}", port);
        } catch (Exception e) {
            log.warn("Can't open {}. Exception is '{}'", port, e.getMessage());
        }

    }

    private boolean waitPortExists(String port) {
        final Path USB_SCANNER_PORT = USBDeviceType.SCANNER.getSymLinkPath();
        // Only symlink-style names are polled: once a second for up to 30 seconds, then checked
        // one final time for the result. Any other name counts as present.
        if (StringUtils.startsWith(port, USBDeviceType.SCANNER.getSymLinkString())) {
            ThreadUtils.waitWhile(
                () -> {
                    boolean exists = FilesUtils.existsStartsWith(USB_SCANNER_PORT);
                    log.debug("Port {} has {}", port, exists ? "found. Try to connect" : "not found. Repeat");
                    return exists;
                },
                Duration.ofSeconds(1), Duration.ofSeconds(30)
            );
            return FilesUtils.existsStartsWith(USB_SCANNER_PORT);
        }
        return true;
    }

    private void acquirePort() {
        // Records the port in settings, and on Windows also as the preferred device. Marking it as
        // used in the bridge runs asynchronously.
        settings.addPort(this.port);
        if (SystemUtils.IS_OS_WINDOWS) {
            settings.addPreferredDevice(this.port);
        }
        CoreExecutor.runAsync(() ->
            SerialPortBridge.markPortAsUsed(this.port, Constants.SCANNER, PROVIDER_NAME), getClass()
        );
    }

    private void releasePort() {
        settings.removePort(port);
        SerialPortBridge.releasePort(this.port, Constants.SCANNER, PROVIDER_NAME);
        // Clearing port stops start from reopening it until a new port is assigned.
        port = null;
    }

    private void closePort() {
        try {
            if (serialPort != null && serialPort.isOpened()) {
                serialPort.closePort();
                log.debug("Scanner disconnected from the port {}", port);
            }
        } catch (SerialPortException e) {
            log.warn("Can't close {}. Exception is '{}'", serialPort.getPortName(), e.getMessage());
        } finally {
            // Runs even if closing fails, so the port is always released and marked inactive.
            active = false;
            releasePort();
        }
    }


    @Override
    public void setListener(Consumer<String> listener) {
        this.listener = listener;
    }

    public void onPortDisappear(String port) {
        log.warn("onPortDisappear({})", port);

        // During a search the probe ports open and close, so disappear events are not acted on.
        if (searchInProgress.get()) {
            log.debug("Search scanner is in progress - return");
            return;
        }
        if (!isActive()) {
            log.debug("Scanner is not active - return");
            return;
        }
        closePort();
    }

    public void onPortAppear(String port) {
        log.warn("onPortAppear({})", port);

        if (searchInProgress.get()) {
            log.debug("Search scanner is in progress - returning");
            return;
        }
        // Reconnecting is skipped only when the same port is already open. Otherwise the current
        // port is released.
        if (StringUtils.equals(this.port, port) && serialPort != null && serialPort.isOpened()) {
            log.warn("Scanner is already connected on {} - returning", port);
            return;
        }
        closePort();
        // Assigned after closePort, because releasePort sets port to null.
        this.port = port;
        openAndAcquire();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setInactive() {

        // Runs before closePort, because closePort clears port through releasePort.
        if (SystemUtils.IS_OS_WINDOWS) {
            settings.removePreferredDevice(this.port);
        }
        closePort();
    }

    public String getPort() {
        return port;
    }
}
