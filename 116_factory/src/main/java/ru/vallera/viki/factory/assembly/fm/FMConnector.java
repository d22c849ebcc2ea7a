package ru.vallera.viki.factory.assembly.fm;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import ru.cynelin.utils.time.Timer;

public abstract class FMConnector implements AutoCloseable {
    private static final String PASSWORD = "PIRI";
    private static final int STX = 2;
    private static final String STX_STRING = "\u0002";
    private static final String ETX = "\u0003";
    private static final int ENQ = 5;   // контакт готовности, посылка от хоста для проверки состояния
    private static final int ACK = 6;   // посылка от прибора, подтверждающая корректность принятого блока
    private static final int NAK = 21;  // посылка от прибора, извещающая о некорректности блока
    private static final int MIN_ANSWER_PACKET_LENGTH = 9;
    static final long READ_TIME_OUT = 5000;
    static final long PING_TIME_OUT = 3000;
    private static final long TIME_OUT_BETWEEN_BYTES = 200;
    private static final int MIN_PACKET_ID = 32;
    private static final int MAX_PACKET_ID = 63;
    private int packetId = MIN_PACKET_ID;
    private long sizeBuffer;
    private static final long THREAD_SLEEP_TIME_MILLIS = 10;
    private static final long DEF_SIZE_BUFFER = 3072;
    private final String deviceId = "";

    String encoding = "cp866";

    String portName;

    InputStream is = null;
    OutputStream os = null;

    public abstract void open() throws FiscalPrinterException;
    public abstract void closePort();

    protected abstract Logger getLog();

    /**
     * Посылка байта в порт
     *
     * @param data - данные для записи
     */
    public void sendData(byte data) throws FiscalPrinterException {
        logDebug(" sendData ");
        try {
            os.write(data);
            os.flush();
            logDebugCommand(data);
        } catch (IOException e) {
            processSendIOException(e);
        }
    }

    /**
     * Посылка строки в порт
     *
     * @param message - данные для записи
     */
    public void sendData(String message) throws FiscalPrinterException {
        logDebug(" sendData ");
        try {
            os.write(message.getBytes());
            os.flush();
            logDebugCommand(message);
        } catch (IOException e) {
            processSendIOException(e);
        }
    }

    /**
     * Чтение байта из порта
     *
     * @return прочитанный байт, -1 при ошибке чтения
     */
    public int readData() throws FiscalPrinterException {
        logDebug(" readData ");
        try {
            int result = is.read();
            logDebugResponse(result);
            return result;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Определения количества байтов ожидающих чтения
     *
     * @return количество ожидающих
     */
    public int available() {
        try {
            return is.available();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public void close() {
        try {
            close(is);
            close(os);
            closePort();
        } catch (Exception e) {
            getLog().error("", e);
        }
    }

    private void close(Closeable closeable) {
        Optional.ofNullable(closeable).ifPresent(c -> {
            try {
                c.close();
            } catch (IOException e) {
                getLog().warn("Can't close a stream. Exception is «{}»", e.getMessage());
            }
        });
    }

    private void processSendIOException(IOException e) throws FiscalPrinterException {
        logWarn(e);
        throw new FiscalPrinterException("ERROR_SEND_DATA");
    }

    private void logWarn(Exception e) throws FiscalPrinterException {
        getLog().warn("", e);
    }

    private void logDebug(String text) {
        getLog().debug(text);
    }

    private void logDebugCommand(String text) {
        logWrite(convertDebugLog(text));
    }

    private void logDebugCommand(byte command) {
        logWrite(String.format("0x%X ", command));
    }

    private void logDebugResponse(String text) {
        logRead(convertDebugLog(text));
    }

    private void logDebugResponse(int response) {
        logRead(String.format("0x%X ", response));
    }

    private void logRead(String msg) {
        getLog().debug("{}<-- {}", deviceId, msg);
    }

    private void logWrite(String msg) {
        getLog().debug("{}--> {}", deviceId, msg);
    }

    /**
     * Преобразование строки для записи в DEBUG
     *
     * @param text исходная строка
     * @return строка с непечатными символами в виде {XX}
     */
    private String convertDebugLog(String text) {
        if (getLog().isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (Character ch : text.toCharArray()) {
                if (ch <= 255 && !ch.toString().matches("[\\p{Print}]")) {
                    sb.append(String.format("{%02X}", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            return sb.toString();
        } else {
            return text;
        }
    }

    /**
     * Посылка команды и приём ответа от принтера
     *
     * @param command - команда
     * @return        - данные ответа, пустой пакет для асинхронных команд
     * @throws FiscalPrinterException
     */
    public DataPacket sendRequest(FMCommand command) throws FiscalPrinterException {
        return sendRequest(command, null, false);
    }

    public DataPacket sendRequest(FMCommand command, DataPacket dataPacket) throws FiscalPrinterException {
        return sendRequest(command, dataPacket, false);
    }

    /**
     * Посылка команды и приём ответа от принтера
     *
     * @param command      команда
     * @param dp           данные команды, может быть null
     * @param isAsyncMode  не ждать ответа от ФР
     * @return             данные ответа, пустой пакет для асинхронной команды
     * @throws FiscalPrinterException
     */
    public synchronized DataPacket sendRequest(FMCommand command, DataPacket dp, boolean isAsyncMode) throws FiscalPrinterException {

        int expectedPacketId = sendPacket(command.getCode(), dp == null ? "" : dp.getDataBuffer());
        if (!isAsyncMode) {
            return new DataPacket(readPacketByCommand(command.getCode(), command.getReadTimeOut(), command.getPingTimeOut(), expectedPacketId));
        }
        return new DataPacket();
    }

    /**
     * @param cmd - команда
     * @param data - данные передаваемые вместе с командой
     * @return id отправленной посылки
     * @throws FiscalPrinterException
     */
    private int sendPacket(int cmd, String data) throws FiscalPrinterException {
        StringBuilder packet = new StringBuilder();
        try {
            int expectedPacketId = packetIdIncrementAndGet();
            packet.append(STX_STRING);
            packet.append(PASSWORD);
            packet.append((char) expectedPacketId);
            packet.append(String.format("%02X", cmd));
            packet.append(data);
            packet.append(ETX);
            packet.append(String.format("%02X", calculateCrc(packet.toString())));
            normalizedPacket(packet);
            os.write((packet.toString()).getBytes(encoding));
            os.flush();
            logDebugCommand(packet.toString());
            return expectedPacketId;
        } catch (IOException e) {
            logWarn(e);
            throw new FiscalPrinterException("ERROR_SEND_DATA");
        }
    }

    private synchronized int packetIdIncrementAndGet() {
        packetId++;
        if (packetId > MAX_PACKET_ID) {
            packetId = MIN_PACKET_ID + 1;
        }

        return packetId;
    }

    private void normalizedPacket(StringBuilder packet) throws FiscalPrinterException {
        if (sizeBuffer + packet.length() < DEF_SIZE_BUFFER) {
            sizeBuffer += packet.length();
        } else {
            sizeBuffer = 0;
            sendRequest(FMCommand.STATUS_MONEY_DRAWER_FOR_NORMALIZE);
        }
    }

    /**
     * Прием пакета данных по ожидаемой команде
     *
     * @param expectedCMD  - код команды которой должен ответить принтер
     * @param readTimeOut  - Время ожидания ответа от ФР
     * @param pingTimeOut  - Время ожидания ответа от ФР после которого отправлять ENQ(проверка возможности продолжить обмен).
     * @param expectedPacketId
     * @return данные полученные от принтера
     * @throws FiscalPrinterException
     */
    private String readPacketByCommand(int expectedCMD, long readTimeOut, long pingTimeOut, int expectedPacketId) throws FiscalPrinterException {
        StringBuilder packet = new StringBuilder();
        try {
            if (waitForSTX(readTimeOut, pingTimeOut)) {
                packet = readOutAllData();
            } else {
                throw new Exception("TimeOut read of STX");
            }
        } catch (Exception e) {
            getLog().error("Ошибка при приеме данных (Command: {}, PacketID: {})", String.format("0x%02X", expectedCMD), (char) expectedPacketId);
            throw new FiscalPrinterException("Ошибка при приеме данных", e);
        } finally {
            sizeBuffer = 0;
            logDebugResponse(packet.toString());
        }

        int receivedId;
        int receivedCMD;
        int errorCode;
        int readCRC;
        int calcCRC;
        try {
            receivedId = (int) packet.charAt(1);
            receivedCMD = Integer.parseInt(packet.substring(2, 4), 16);
            readCRC = Integer.parseInt(packet.substring(packet.length() - 2, packet.length()), 16);
        } catch (NumberFormatException nfe) {
            getLog().warn("", nfe);
            throw new FiscalPrinterException("Ошибка при приеме данных");
        }

        try {
            calcCRC = calculateCrc(StringUtils.substring(packet.toString(), 0, packet.length() - 2));
        } catch (IOException e) {
            getLog().warn("", e);
            throw new FiscalPrinterException("Ошибка при приеме данных");
        }

        errorCode = Integer.parseInt(packet.substring(4, 6), 16);

        validateAnswer(expectedCMD, expectedPacketId, receivedId, receivedCMD, readCRC, calcCRC, errorCode);

        // <STX><ID><CMD><ERR><DATA><ETX><CRC1><CRC2> - возвращаем только DATA
        return packet.substring(6, packet.length() - 3);

    }

    private int calculateCrc(String string) throws UnsupportedEncodingException {
        int crc = 0;
        byte[] bytes = string.getBytes(encoding);
        for (int i = 1; i < bytes.length; i++) {
            crc = (crc ^ bytes[i]) & 0xFF;
        }
        return crc;
    }

    /**
     * Ждем STX
     *
     * @param readTimeOut - максимально-разрешенное время ожидания STX
     * @param pingTimeout - время, после которого проверяется связь с ФР посылкой ENQ
     * @return true - если удалось прочитать STX, false - в противном случае
     */
    private boolean waitForSTX(long readTimeOut, long pingTimeout) throws Exception {
        Timer stxResponseTimer = Timer.of(Duration.ofMillis(readTimeOut));
        Timer enqTimer = Timer.of(Duration.ofMillis(pingTimeout));

        while (stxResponseTimer.isNotExpired()) {
            if (is.available() > 0) {
                int read = is.read();
                if (read == STX) {
                    return true;
                } else {
                    getLog().debug("unexpected response (ignored)");
                    logDebugResponse(read);
                }
                continue;

            } else if (enqTimer.isExpired()) {
                PingStatus piritOnline = isPiritOnline();
                if (piritOnline.isReceivedStx()) {
                    return true;
                } else if (piritOnline.isOnline()) {
                    enqTimer.restart();
                } // else... если принтер не заблокировался он обязательно ответит
                // и мы дождемся ответа (по таймауту на stx)
            }

            sleep(THREAD_SLEEP_TIME_MILLIS);
        }

        return false;
    }

    public PingStatus isPiritOnline() {
        try {
            // будем несколько раз пытаться получить ответ,
            // если сеть слабая то пару раз может не прийти ответ
            Timer enqTimer = Timer.of(Duration.ofMillis(TIME_OUT_BETWEEN_BYTES));

            int countOfAttempts = 3;
            for (int i = 0; i < countOfAttempts; i++) {
                enqTimer.restart();
                sendData((byte) ENQ);

                while (enqTimer.isNotExpired()) {
                    if (is.available() > 0) {
                        int read = is.read();
                        logDebugResponse(read);
                        if (read == ACK || read == NAK) {
                            return new PingStatus(true);
                        } else if (read == STX) {
                            return new PingStatus(true, true);
                        }
                    } else {
                        sleep(THREAD_SLEEP_TIME_MILLIS);
                    }
                }

            }
        } catch (Exception e) {
            getLog().error("Error on checking Pirit is online ({})", e.getMessage());
        }

        return new PingStatus(false);
    }

    private StringBuilder readOutAllData() throws Exception {
        Timer nextByteTimer = Timer.of(Duration.ofMillis(TIME_OUT_BETWEEN_BYTES));
        StringBuilder packet = new StringBuilder(STX_STRING);

        while (nextByteTimer.isNotExpired()) {
            if (is.available() > 0) {
                packet.append((char) is.read());
                if (isPacketComplete(packet)) {
                    if (isRecoverPacket(packet)) {
                        getLog().debug("Recover packet: ");
                        logDebugResponse(packet.toString());
                        return readOutAllData();
                    }
                    // Считываем дополнительный символ, пришедший уже после пакета
                    if (is.available() > 0) {
                        logDebugResponse((char) is.read());
                    }

                    return packet;
                }
            } else {
                sleep(THREAD_SLEEP_TIME_MILLIS);
            }
        }
        throw new Exception("TimeOut read of data");
    }

    private boolean isRecoverPacket(StringBuilder packet) {
        return packet.charAt(1) == 0x20;
    }

    private boolean isPacketComplete(StringBuilder packet) {
        return packet.length() >= MIN_ANSWER_PACKET_LENGTH && packet.indexOf(ETX) == packet.length() - 3;
    }

    /**
     * Запрос расширенного сообщения об ошибке
     *
     * @return - расширенное описание ошибки
     */
    private String getDetailedErrorMessage() {
        try {
            DataPacket inDataPacket = sendRequest(FMCommand.GET_DETAILED_ERROR_INFO, new DataPacket().putIntValue(1));
            int detailedCode = inDataPacket.getIntValue(1);
            return detailedCode != 0 ? StringUtils.defaultString(inDataPacket.getStringValue(2, ""), PiritErrorMsg.getDetailedErrorMessage(detailedCode)) : null;
        } catch (Exception e) {
            getLog().error("Exception on getting detailed error", e);
            return null;
        }
    }

    /**
     * Валидация ответа
     *
     * @param expectedCMD
     * @param expectedPacketId
     * @param receivedId
     * @param receivedCMD
     * @param readCRC
     * @param calcCRC
     * @param errorCode
     * @throws FiscalPrinterException
     */
    private void validateAnswer(int expectedCMD, int expectedPacketId, int receivedId, int receivedCMD, int readCRC, int calcCRC, int errorCode) {

        if (errorCode == 4) {
            logCommunicationExceptionAndThrow(
                    new FiscalPrinterException("ERROR_BUFFER_OVERFLOW"),
                    "Buffer overflow error!",
                    readCRC, calcCRC, errorCode, expectedCMD, receivedCMD, expectedPacketId, receivedId);
        }

        if (calcCRC != readCRC) {
            logCommunicationExceptionAndThrow(
                    new FiscalPrinterException("Ошибка при приеме данных"),
                    "CRC calculation failed!",
                    readCRC, calcCRC, errorCode, expectedCMD, receivedCMD, expectedPacketId, receivedId);
        }

        if (errorCode != 0) {
            if (errorCode == FMCommand.RESTART.getCode() && receivedCMD == expectedCMD && expectedCMD == FMCommand.RESTART.getCode()) {
                // пакет валидный
            } else {

                String error = null;

                logCommunicationExceptionAndThrow(
                        new FiscalPrinterException(StringUtils.defaultString(error, "Ошибка " + PiritErrorMsg.getErrorMessage(errorCode))),
                        "Error received!",
                        readCRC, calcCRC, errorCode, expectedCMD, receivedCMD, expectedPacketId, receivedId);
            }
        }

        if (receivedCMD != expectedCMD) {
            logCommunicationExceptionAndThrow(
                    new FiscalPrinterException("Ошибка при приеме данных"),
                    "Unexpected answer received!",
                    readCRC, calcCRC, errorCode, expectedCMD, receivedCMD, expectedPacketId, receivedId);
        }

        if (expectedPacketId != receivedId) {
            // ответ с id на единицу меньше ожидаемого принимается с предупреждением
            // (при каждой посылке packetId увеличивается на 1)
            if (expectedPacketId - receivedId == 1) {
                getLog().warn("expectedPacketId more then receivedId by ONE!\nPacket Id: sendId={} receivedId={}", String.format("0x%02X", expectedPacketId),
                        String.format("0x%02X", receivedId));
                return;
            }

            logCommunicationExceptionAndThrow(
                    new FiscalPrinterException("Ошибка при приеме данных"),
                    "Unexpected answer received!",
                    readCRC, calcCRC, errorCode, expectedCMD, receivedCMD, expectedPacketId, receivedId);
        }
    }

    private void logCommunicationExceptionAndThrow(FiscalPrinterException exception, String logExceptionMessage, int readCRC, int calcCRC,
                                                   int errorCode, int expectedCMD, int receivedCMD, int expectedPacketId, int receivedId) throws FiscalPrinterException {
        getLog().error("=============================================================");
        getLog().error(logExceptionMessage);
        getLog().error("CRC: readCRC={} calcCRC={}", readCRC, calcCRC);
        getLog().error("Error code={} ({})", String.format("0x%02X", errorCode), PiritErrorMsg.getErrorMessage(errorCode));

        getLog().error("Code Cmd: expectedCMD={} receivedCMD={}", String.format("0x%02X", expectedCMD),
                String.format("0x%02X", receivedCMD));

        getLog().error("Packet Id: sendId={} receivedId={}", String.format("0x%02X", expectedPacketId),
                String.format("0x%02X", receivedId));

        getLog().error("=============================================================");

        throw exception;
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // ignoring
        }
    }

    public String getPortName() {
        return portName;
    }

    public abstract Integer getBaudrate();
}
