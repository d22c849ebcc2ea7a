package ru.vallera.viki.factory;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jssc.SerialPort;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.utils.SerialPortAdapter;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.factory.assembly.fm.FMCOMConnector;
import ru.vallera.viki.factory.assembly.fm.FMConnector;
import ru.vallera.viki.factory.data.FactoryException;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

public class FactoryModule {

    private static final Logger log = LoggerFactory.getLogger(FactoryModule.class);
    private static final String CLIENT_STRING = "CLIENT";
    private static final String TERMINATE_STRING = new String(new byte[]{(byte) 0xe0, (byte) 0x00}, Charset.forName("cp866"));
    public static final String BAUDRATE_57600 = "2";
    public static final String BAUDRATE_115200 = "3";
    private static final Duration CHECK_DURATION = Duration.ofSeconds(15);
    private static final Duration REBOOT_TIMEOUT = Duration.ofMinutes(3);
    private static final int WAIT_TIMEOUT = 500;
    private static final byte[] RETURN_FM16 = "ExiT\u0004".getBytes();

    public static void flashPrinterFirmware(final String portName, final Path firmware) {
        SerialPort port = new SerialPort(portName);
        try {
            StopTimer timer = new StopTimer();
            port.openPort();
            log.debug("Open connection to {}", portName);
            port.setParams(115200, 8, 1, 0);
            byte[] bytes = Files.readAllBytes(firmware);
            port.writeBytes(bytes);
            log.debug("Firmware {} ({} bytes) has written in {}", firmware.getFileName().toString(), bytes.length, timer.getElapsedTimeAsStringAndRestart());
            ThreadUtils.sleep(Duration.ofSeconds(1));
            // возврат в режим FM16
            port.writeBytes(RETURN_FM16);
            log.debug("Return to FM16 mode bytes {} has written in {}", BytesUtils.toString(RETURN_FM16), timer.getElapsedTimeAsStringAndRestart());
            port.closePort();
            log.debug("Close connection to {}", portName);
        } catch (Exception e) {
            throw new FactoryException(e.getMessage());
        }
    }

    public static void flashBIOS(Path pathToKSL, Path pathToBIOS, String portName, final String baudRate, final Consumer<String> logger, final Runnable warning) {
        List<String> result;
        final String finalCommand = Stream.of(
                pathToKSL.toAbsolutePath().toString(),
                pathToBIOS.toAbsolutePath().normalize().toString(),
                "-b" + baudRate, "-c" + getPortParameter(portName), "-l")
                .map(StringUtils::trim)
                .collect(Collectors.joining(" "));

        CommandLineService commandLineService = new CommandLineService();
        try {
            // Первая попытка
            result = commandLineService.execCommand(finalCommand, pathToKSL.getParent().toAbsolutePath(), Duration.ofMinutes(5).toMillis(), logging(logger));
            logger.accept("Результат прошивки: успешно");
        } catch (Exception e) {
            // Вторая попытка
            try {
                Optional.ofNullable(warning).ifPresent(Runnable::run);
                result = commandLineService.execCommand(finalCommand, pathToKSL.getParent().toAbsolutePath(), Duration.ofMinutes(20).toMillis(), logging(logger));
            } catch (Exception e1) {
                throw new FactoryException("Ошибка прошивки с помощью KSL");
            }
        }

        if (result.stream().anyMatch(s -> StringUtils.startsWithIgnoreCase(s, "Error read from port"))) {
            throw new FactoryException(String.format("Ошибка прошивки с помощью KSL\nError read from port <%s>\nВозможно не переключен джампер в положение для прошивки", portName));
        }
    }

    @NotNull
    private static Consumer<String> logging(Consumer<String> logger) {
        return s -> logger.accept('\u0001' + s);
    }

    public static void flashBIOS(Path kslPath, Path diagPath, String fm15Port) {
        flashBIOS(kslPath, diagPath, fm15Port, BAUDRATE_57600, s -> {
        }, null);
    }

    public static void flashBIOS(Path kslPath, Path diagPath, String fm15Port, final Consumer<String> logger) {
        flashBIOS(kslPath, diagPath, fm15Port, BAUDRATE_57600, logger, null);
    }

    public static DeviceState checkTCPDeviceMode(String comPort) {
        //проверка состояния фм (диагностика, рабочий режим, прошивка)
        try (FMConnector connector = new FMCOMConnector(comPort, 57600)) {
            final DeviceState mode = checkDeviceMode(connector);
            if (mode != DeviceState.NOT_FOUND) return mode;
        }

        //проверка если фм в клиентском режиме
        try (final FMConnector connector = new FMCOMConnector(comPort, 57600)) {
            if (findInClientState(connector)) return DeviceState.TCP_CLIENT;
        }

        return DeviceState.NOT_FOUND;
    }

    private static boolean findInClientState(FMConnector connector) {
        log.info("Проверка состояния устройства {} на порту {} на скорости {}",
                connector.getClass().getName(), connector.getPortName(), connector.getBaudrate());
        connector.open();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();

        Timer timer = Timer.of(CHECK_DURATION);
        try { //цикл проверки на "CLIENT"
            while (timer.isNotExpired()) {
                if (connector.available() > 0) {
                    int read = connector.readData();
                    answer.write(read);
                    String answerString = answer.toString("cp866");
                    if (StringUtils.indexOf(answerString, CLIENT_STRING) != -1) {
                        log.info("Устройство найдено в режиме TCP-клиента");
                        return true;
                    }
                } else {
                    ThreadUtils.sleep(10);
                }
            }
        } catch (UnsupportedEncodingException e) {
            log.error("Unsupported encoding", e);
        }
        log.error("Устройство не найдено в режиме TCP-клиента, answerString = '{}', bytes = '{}'", answer, Arrays.toString(answer.toByteArray()));

        return false;
    }

    private static String getPortParameter(String port) {
        if (port.startsWith("COM")) {
            return port.replace("COM", "");
        }

        return port.replace("/dev/", "");
    }

    public static void processInnerTest(String serialPort, String testParams, Consumer<String> logger) {
        String[] params = testParams.split(",");
        if (params.length != 2) {
            throw new IllegalArgumentException("Неверное количество параметров тестирования");
        }
        final byte loByte = Integer.valueOf(params[0], 2).byteValue(); // двоичная система исчисления
        final byte hiByte = Byte.decode(params[1]);
        logger.accept(String.format("Внутреннее тестирование устройства на порту %s с параметрами %s %s",
                serialPort, String.format("%8s", Integer.toBinaryString(loByte & 0xFF)).replace(' ', '0'), hiByte));

        final String expectedStart = "&START&";
        final String expectedEnd = "&READY";
        boolean isStarted = false;

        SerialPortAdapter sp = new SerialPortAdapter();
        sp.setPort(serialPort);
        sp.setBaudRate(57600);

        try {
            sp.openPort();
            byte[] bytes = new byte[]{0x3a, 0x30, loByte, hiByte};
            sp.write(bytes);

            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // читаем пока не получим &START
            Timer startTimer = Timer.of(Duration.ofMinutes(2));
            while (startTimer.isNotExpired()) {
                int read = sp.read();
                if (read == -1) {
                    ThreadUtils.sleep(10);
                    continue;
                }
                log.info(intToString(read) + ' ');
                answer.write(read);
                if (answer.size() < expectedStart.length()) {
                    continue;
                }
                String s = answer.toString();
                if (s.contains(expectedStart)) {
                    log.info(s);
                    isStarted = true;
                    break;
                }
            }

            if (isStarted) {
                logger.accept("Внутренний тест запущен");
                String answerString;
                char finished = 'F';
                boolean firstRun = true;
                final char CR = 0x0D;
                final char LF = 0x0A;
                while (finished == 'F') {
                    int read = sp.read();
                    if (read == -1) {
                        ThreadUtils.sleep(10);
                        continue;
                    }
                    if (firstRun) {
                        log.info("Ok.");
                        firstRun = false;
                    }
                    if (read == CR && (answer.size() > 0)) {
                        logger.accept(answer.toString("cp866").trim());
                        answer.reset();
                        continue;
                    }
                    if (read != LF && read != CR) {
                        answer.write(read);
                    }
                    answerString = answer.toString("cp866");
                    if (answer.size() > 6) {
                        final int posOfReady = answerString.indexOf(expectedEnd);
                        if (posOfReady != -1 && answerString.length() > posOfReady + expectedEnd.length() + 1 && answerString.charAt(posOfReady + expectedEnd.length() + 1) == '&') {
                            finished = answerString.charAt(posOfReady + expectedEnd.length());
                            log.info(answerString);
                        }
                        continue;
                    }

                    if (StringUtils.indexOf(answerString, TERMINATE_STRING) != -1) {
                        finished = '0';
                        log.info(answerString);
                    }
                }

                // Если не было ошибок и второй параметр нечётный (включен младший бит), выполняем доп. тест
                if (finished == '0' && (hiByte & 1) == 1) {
                    finished = 'F'; // на начало
                    logger.accept("Старт проверки CTS/DSR");
                    if (sp.isCTS()) {
                        throw new FactoryException("Неверное состояние линии CTS (должна быть выключена)");
                    }
                    if (sp.isDSR()) {
                        throw new FactoryException("Неверное состояние линии DSR (должна быть выключена)");
                    }

                    // активируем сигналы CTS DSR
                    sp.setDTR(true);
                    sp.setRTS(true);
                    ThreadUtils.sleep(100);

                    startTimer.restart();
                    answer.reset();
                    while (startTimer.isNotExpired()) {
                        int read = sp.read();
                        if (read == -1) {
                            ThreadUtils.sleep(10);
                        } else {
                            answer.write(read);
                            if (answer.size() >= 3) {
                                break;
                            }
                        }
                    }
                    answerString = answer.toString("cp866");
                    log.info(answerString);

                    if (answerString.charAt(0) != '&' || answerString.charAt(2) != '&' ||
                            (answerString.charAt(1) != 'Y' && answerString.charAt(1) != 'N')) {
                        throw new FactoryException("Ошибка проверки сигналов CTS/DSR");
                    }
                    if (answerString.charAt(1) == '*') {
                        throw new FactoryException("Линия RTS не работает.");
                    }
                    if (!sp.isCTS()) {
                        throw new FactoryException("Неверное состояние линии CTS (должна быть включена)");
                    }
                    if (!sp.isDSR()) {
                        throw new FactoryException("Неверное состояние линии DSR (должна быть включена)");
                    }

                    sp.write('0');
                    logger.accept("Проверка CTS/DSR прошла успешно");

                    answer.reset();
                    startTimer.restart();
                    while (startTimer.isNotExpired()) {
                        int read = sp.read();
                        if (read != -1) {
                            answer.write(read);
                        } else {
                            ThreadUtils.sleep(10);
                        }

                        answerString = answer.toString("cp866");
                        final int posOfReady = answerString.indexOf(expectedEnd);
                        if (posOfReady != -1 && answerString.length() > posOfReady + expectedEnd.length() + 1 && answerString.charAt(posOfReady + expectedEnd.length() + 1) == '&') {
                            finished = answerString.charAt(posOfReady + expectedEnd.length());
                            log.info(answerString);
                            break;
                        }

                        if (StringUtils.indexOf(answerString, TERMINATE_STRING) != -1) {
                            // терминирована BIOS
                            finished = '0';
                            log.info(answerString);
                            break;
                        }
                    }
                    log.debug("Ответ {}", answer.toString("cp866"));
                }

                log.info("Finished=" + finished);
                if (finished != '0') {
                    throw new FactoryException("Внутренние тесты закончены с ошибками. Результаты тестов смотрите на чековой ленте.");
                }
            } else {
                throw new FactoryException("Устройство не отвечает");
            }

        } catch (Exception e) {
            throw new FactoryException(e.getMessage());
        } finally {
            sp.close();
        }
    }

    private static boolean findInDiagnosticState(FMConnector connector) {
        Timer timer = Timer.of(CHECK_DURATION);
        connector.sendData(":0");
        while (timer.isNotExpired()) {
            if (connector.available() > 0) {
                int read = connector.readData();
                if (read == '1') {
                    log.info("Устройство найдено в режиме диагностики");
                    return true;
                }
            } else {
                ThreadUtils.sleep(10);
            }
        }
        return false;
    }

    public static boolean findDiagnosticBiosFM(String serialPort) {
        log.info("Find FM with diagnostic BIOS on {} port", serialPort);
        SerialPortAdapter sp = new SerialPortAdapter();
        sp.setPort(serialPort);
        sp.setBaudRate(57600);
        try {
            sp.openPort();
            sp.write(new byte[]{(byte) 0x3A, (byte) 0x30});

            Timer timer = Timer.of(Duration.ofSeconds(1));
            while (timer.isNotExpired()) {
                if (sp.getInputStreamBufferSize() > 0) {
                    int read = sp.read();
                    if (read == '1') {
                        log.info("Устройство найдено в режиме диагностики на порту {}", serialPort);
                        return true;
                    } else {
                        ThreadUtils.sleep(10);
                    }
                } else {
                    ThreadUtils.sleep(10);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            sp.close();
        }
        return false;
    }

    public static void skipInnerTest(String serialPort, Consumer<String> logger) {
        logger.accept(String.format("Внутреннее тестирование устройства на порту %s пропущено", serialPort));
        logger.accept("Перевод устройства в режим прошивки");

        SerialPortAdapter sp = new SerialPortAdapter();
        sp.setPort(serialPort);
        sp.setBaudRate(57600);

        try {
            sp.openPort();
            byte[] bytes = new byte[]{(byte) 0x00, (byte) 0xFE};
            sp.write(bytes);
        } catch (Exception e) {
            throw new FactoryException(e.getMessage());
        } finally {
            sp.close();
        }
    }

    public static DeviceState checkDeviceMode(FMConnector connector) {
        log.info("Проверка состояния устройства {} на порту {}", connector.getClass().getName(), connector.getPortName());
        connector.open();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            //проверка если фм в диагностическом режиме
            if (findInDiagnosticState(connector)) return DeviceState.DIAGNOSTIC;

            connector.sendData((byte) 0x05);
            Timer timer = Timer.of(CHECK_DURATION);
            while (timer.isNotExpired()) {
                if (connector.available() > 0) {
                    int read = connector.readData();
                    answer.write(read);
                    if (answer.size() == 1 && read == 6) {
                        log.info("Устройство найдено в рабочем режиме");
                        return DeviceState.WORKING;

                    } else if (StringUtils.indexOf(answer.toString("cp866"), TERMINATE_STRING) != -1) {
                        log.info("Устройство найдено в режиме загрузки прошивки");
                        return DeviceState.FIRMWARE;
                    }
                } else {
                    ThreadUtils.sleep(10);
                }
            }
        } catch (Exception e) {
            log.error("Error on check device module", e);
        } finally {
            connector.close();
        }

        log.error("Устройство не найдено, answerString = {}", answer);
        return DeviceState.NOT_FOUND;
    }

    private static String intToString(int i) {
        return String.format("0x%02X", i & 0xFF);
    }

    public static void findDeviceAfterFlash(FMConnector connector, DeviceState expectedState) {
        Timer waitForDevice = Timer.of(REBOOT_TIMEOUT);
        while (waitForDevice.isNotExpired()) {
            final DeviceState state = checkDeviceMode(connector);
            if (state == expectedState) {
                return;
            } else if (state != DeviceState.NOT_FOUND) {
                throw new FactoryException(String.format("Устройство найдено в режиме '%s', а не режиме '%s'", state.getName(), expectedState.getName()));
            } else {
                ThreadUtils.sleep(WAIT_TIMEOUT);
            }
        }
        throw new FactoryException("Устройство не найдено после прошивки");
    }
}
