/*
 * Talks to a payment terminal over a serial port using framed packets. Each frame is a control
 * byte (STX, or SOH for a numbered chunk of a longer message), a little-endian 16-bit length, the
 * field data and a 2-byte CRC. sendPacket frames a FieldCollection, writes it and waits for the
 * terminal's ACK. readPacket runs a byte-by-byte state machine that skips stray bytes, joins SOH
 * chunks, checks each CRC, and answers with ACK and, unless the result is a connector operation,
 * EOT. open must run first, because both directions use the port it opens and sendPacket re-checks
 * the path it records.
 */
package ru.vallera.pos.bank.smartsale.connectors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankExecutionException;
import ru.vallera.pos.bank.smartsale.data.FieldCollection;
import ru.vallera.pos.utils.SerialPortAdapter;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

/**
 * Класс для взаимодействия через COM-порт.
 */
public class COMPortConnector implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(COMPortConnector.class);

    private static final byte SOH = 1;   // дополнительный код управления для отправки данных в POS-терминал
    private static final byte STX = 2;   // код управления для отправки данных в POS-терминал
    private static final byte EOT = 4;   // дополнительный код завершения обмена данными с POS-терминалом
    private static final byte ACK = 6;   // код управления, свидетельствующий об успешном приёме пакета с данными

    private final Duration TO1 = Duration.ofMinutes(2);   // максимально допустимое время ожидания окончания передачи данных при получении данных
    private final Duration TO2 = Duration.ofSeconds(5);   // максимально допустимое время ожидания получения любого байта от POS-терминала

    private final String error_timeout_send_data = "Ошибка отправки данных";
    private final String error_timeout_read_data = "Превышено время ожидания данных";

    /**
     * Single serial port used by open, close, sendPacket and readPacket; no method here
     * synchronizes on it.
     */
    private final SerialPortAdapter port = new SerialPortAdapter();
    /**
     * Path recorded by open and checked again before every send; it stays null until open runs.
     */
    private File portFile;

    /**
     * Метод для открытия соединения с терминалом, подключённым к определённому COM-порту.
     * @param portName - имя порта
     * @param baudRate - скорость передачи данных
     * @throws Exception - исключения, которые могут быть возникнуть при работе с портом
     */
    public void open(String portName, int baudRate) throws Exception {
        // The path is stored before the check so that sendPacket can repeat the same check later
        // against the same device.
        portFile = new File(portName);
        checkPortFile(portFile);
        port.setPort(portName)
                .setBaudRate(baudRate)
                .openPort();
    }

    @Override
    public void close() {
        port.close();
    }

    private void checkPortFile(File file) throws BankExecutionException{
        // The existence check only runs on Linux, where the port name is a device file path; on
        // other systems any name goes straight to openPort.
        if (SystemUtils.IS_OS_LINUX && !file.exists()) {
            throw new BankExecutionException(file.getName() + " is absent");
        }
    }

    /**
     * Метод для отправки данных на COM-порт.
     *
     * @param fc пакет операционных полей, который нужно отправить.
     * @throws ru.vallera.pos.bank.exception.BankExecutionException
     */
    public void sendPacket(final FieldCollection fc) throws BankExecutionException {
        // The public send uses the 5-second TO2 as its wait for ACK.
        sendPacket(fc, TO2);
    }

    private void sendPacket(final FieldCollection fc, final Duration to2) throws BankExecutionException {
        try {
            checkPortFile(portFile);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            byte[] data = fc.toArray();
            int len = data.length;

            // Frame layout is STX, length low byte, length high byte, then the data; a 300-byte
            // body gives length bytes 0x2C, 0x01, and the casts keep only the lower 16 bits of the
            // length.
            packet.write(COMPortConnector.STX);
            packet.write((byte)len);
            packet.write((byte)(len >> 8));
            packet.write(data);

            // The CRC covers the STX and length bytes as well as the data.
            short crc = calcCRC(packet.toByteArray(), 0, packet.size());

            // calcCRC already swaps the bytes of its result, so writing the low byte first puts
            // the high byte of the raw CRC on the wire first; readPacket rebuilds the pair in the
            // same order, so both directions agree.
            packet.write((byte)crc);
            packet.write((byte)(crc >> 8));
            packet.flush();

            try {
                port.write(packet.toByteArray());
            } catch (final IOException ioe) {
                // One retry on an I/O error: the port is closed and reopened and the whole frame
                // is written again; a second failure goes to the outer catch.
                port.close();
                port.openPort();
                port.write(packet.toByteArray());
            }
            LOG.debug("--> " + fc.toString());
            LOG.debug("--> " + BytesUtils.toString(packet.toByteArray()));

            // While waiting for ACK, any other byte is logged and dropped, and the deadline is
            // checked only when no byte is waiting, counting from here rather than from the last
            // byte received. If the thread is interrupted, the loop ends and the method returns
            // normally.
            Timer startTime = Timer.of(to2);
            while (!Thread.currentThread().isInterrupted()) {
                if (port.getInputStreamBufferSize() > 0) {
                    // The cast keeps c in signed byte range; ACK is 6, so the comparison is
                    // unaffected.
                    final int c = (byte) port.read();
                    LOG.debug("<-- [{}]", String.format("%02X", c));
                    if (c == COMPortConnector.ACK) {
                        LOG.debug("c == ACK then break");
                        break;
                    }
                } else if (startTime.isExpired()) {
                    throw new BankException("Превышено время ожидания подтверждения");
                }
                // 10 ms pause between polls of the input buffer.
                ThreadUtils.sleep(10);
            }
        } catch (final Exception e) {
            LOG.error("", e);
            throw new BankExecutionException(error_timeout_send_data, e);
        }
    }

    /**
     * Метод для получения данных от COM-порта
     * @return принятые данные в виде пакета операционных полей
     * @throws  ru.vallera.pos.bank.exception.BankExecutionException
     */
    public FieldCollection readPacket() throws BankExecutionException {
        // The public read uses TO2 as the allowed gap between bytes of a frame body; the overall
        // wait for data is TO1.
        return readPacket(TO2);
    }

    private FieldCollection readPacket(final Duration to2) throws BankExecutionException {

        // Each state is named one step behind the byte it receives: the body is read in one go at
        // the length-high step, so READ_STATE_PACKET_DATA actually receives the CRC low byte and
        // READ_STATE_CRC_LO the CRC high byte.
        final int    READ_STATE_CTRL_CODE = 0, READ_STATE_PACKET_LEN_LO = 1, READ_STATE_PACKET_LEN_HI = 2,
                READ_STATE_PACKET_DATA = 3, READ_STATE_CRC_LO = 4;
        // bodyPacket collects the field data across all SOH chunks of one message; packet holds
        // the current frame from control byte to CRC for the CRC check; garbage keeps the bytes
        // skipped before a control byte, for logging only.
        ByteArrayOutputStream bodyPacket = new ByteArrayOutputStream();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        ByteArrayOutputStream garbage = new ByteArrayOutputStream();
        // The TO1 deadline is checked only while no input is waiting. It is restarted after each
        // accepted SOH chunk and after each skipped message with operation code 21.
        Timer startTime = Timer.of(TO1);
        short len = 0, readCRC = 0;
        int stateRead = READ_STATE_CTRL_CODE, numHeader = 0;
        byte packetType = 0;
        try {
            while(!Thread.interrupted()) {
                if (port.getInputStreamBufferSize() > 0) {
                    byte c = (byte) port.read();
                    LOG.debug("<-- [{}]", String.format("%02X", c));
                    // Every byte goes into packet first, so when the CRC high byte arrives, packet
                    // ends with both CRC bytes; the check below leaves these two out.
                    packet.write(c);
                    LOG.debug("stateRead is {}", stateRead);
                    LOG.debug("packet.toByteArray() is {}", BytesUtils.toString(packet.toByteArray()));
                    LOG.debug("numHeader is {}", numHeader);
                    LOG.debug("packetType is {}", packetType);
                    switch(stateRead) {
                        case READ_STATE_CTRL_CODE:
                            if ( (c == COMPortConnector.STX) || (c == COMPortConnector.SOH) ) {
                                LOG.debug("read [{}] and then will collect the bytes to the packet, garbage bytes is {}", String.format("%02X", c), BytesUtils.toString(garbage.toByteArray()));
                                packetType = c;
                                stateRead = READ_STATE_PACKET_LEN_LO;
                            } else {
                                // A byte other than STX or SOH at this point is treated as noise,
                                // and packet is emptied so that the frame starts at its control
                                // byte.
                                garbage.write(c);
                                packet.reset();
                                LOG.debug("clear packet. Now packet.toByteArray() is {}", BytesUtils.toString(packet.toByteArray()));
                            }
                            LOG.debug("set stateRead to {}", stateRead);
                            break;

                        case READ_STATE_PACKET_LEN_LO:
                            // The length is little-endian: bytes 0x05, 0x01 give 0x0105 = 261.
                            len = (short)(c & 0x00FF);
                            stateRead = READ_STATE_PACKET_LEN_HI;
                            LOG.debug("len is {}", len);
                            LOG.debug("set stateRead to {}", stateRead);
                            break;

                        case READ_STATE_PACKET_LEN_HI:
                            len |= (short)((c << 8) & 0xFF00);
                            if (packetType == SOH) {
                                LOG.debug("packetType = SOH. try to read header");
                                // For SOH the frame length also counts the chunk header.
                                // readHeaderSOHPacket returns the header with its own 2-byte
                                // length; the header joins packet for the CRC, and its size is
                                // subtracted so that only the body is read below. For example, an
                                // outer length of 20 with a 7-byte header leaves 13 body bytes.
                                byte[] header = readHeaderSOHPacket().toByteArray();
                                // A chunk number above zero makes the read continue with another
                                // chunk after this one is acknowledged.
                                numHeader = getNumSOHPacket(header);
                                packet.write(header);
                                LOG.debug("add header {} to packet", BytesUtils.toString(header));
                                LOG.debug("packet.toByteArray() is {}", BytesUtils.toString(packet.toByteArray()));
                                len -= header.length;
                            }

                            LOG.debug("len = {}", len);
                            // The body bytes are read here directly, outside the state machine. A
                            // read result of -1 counts as no byte yet; the timer is restarted on
                            // every byte and fails the read once to2 passes with no byte.
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            Timer timer = Timer.of(to2);
                            while (buffer.size() < len) {
                                int read = port.read();
                                LOG.debug("<-- [{}]", String.format("%02X", read));
                                if (read == -1) {
                                    ThreadUtils.sleep(100);
                                    if (timer.isExpired()) {
                                        throw new BankException(ResBundleBank.getString("ERROR_TIMEOUT_READ_DATA"));
                                    }
                                } else {
                                    buffer.write(read);
                                    timer.restart();
                                }
                            }
                            // The body goes both to packet, for this frame's CRC, and to
                            // bodyPacket. bodyPacket is not cleared between SOH chunks, so their
                            // bodies are joined end to end.
                            packet.write(buffer.toByteArray());
                            bodyPacket.write(buffer.toByteArray());
                            LOG.debug("packet.toByteArray() is {}", BytesUtils.toString(packet.toByteArray()));

                            stateRead = READ_STATE_PACKET_DATA;
                            LOG.debug("set stateRead to {}", stateRead);
                            break;

                        case READ_STATE_PACKET_DATA:
                            // CRC low byte.
                            readCRC = (short) (c & 0x00FF);
                            stateRead = READ_STATE_CRC_LO;
                            LOG.debug("crc is {}", String.format("%02X", readCRC));
                            LOG.debug("set stateRead to {}", stateRead);
                            break;

                        case READ_STATE_CRC_LO:
                            readCRC |= (short) ((c << 8) & 0xFF00);
                            // The CRC is recomputed over the frame minus its last two bytes, which
                            // are the received CRC itself; a mismatch aborts the whole read.
                            short calcCRC = calcCRC(packet.toByteArray(), 0, packet.size() - 2);
                            LOG.debug("readCRC is {}. Calc CRC is {}. Data for CRC {}", String.format("%04X", readCRC), String.format("%04X", calcCRC), BytesUtils.toString(Arrays.copyOfRange(packet.toByteArray(), 0, packet.size() - 2)));
                            if (calcCRC != readCRC) {
                                throw new Exception("Error CRC: readCRC=" + String.format("%04X", readCRC) + " calcCRC=" + String.format("%04X", calcCRC));
                            }
                            // An SOH chunk with a positive number is acknowledged, and the machine
                            // goes back to waiting for a control byte; packet and garbage are
                            // cleared, but bodyPacket keeps the data gathered so far. A number of
                            // zero, or an STX frame, ends the message and falls through.
                            if ( (packetType == SOH) && (numHeader > 0) ) {
                                port.write(ACK);
                                LOG.debug("--> [{}]", String.format("%02X", ACK));
                                garbage.reset();
                                packet.reset();
                                startTime.restart();
                                stateRead = READ_STATE_CTRL_CODE;
                                LOG.debug("set stateRead to {} caused packetType == SOH && numHeader > 0", stateRead);
                                LOG.debug("Read {} SOH packet and waiting for the next.", numHeader);
                                break;
                            }
                            bodyPacket.flush();
                            // The joined body of all chunks is parsed into fields once, here.
                            FieldCollection result = new FieldCollection(bodyPacket.toByteArray(), 0, bodyPacket.size());
                            LOG.debug("<-- " + BytesUtils.toString(bodyPacket.toByteArray()));
                            LOG.debug("<-- " + result.toString());
                            // This check comes before any ACK is written, so a message without an
                            // operation code is never acknowledged.
                            if (result.getOperationCode() == null) {
                                throw new BankExecutionException("Не получено значение поля [25] operationCode");
                            }
                            // A message with operation code 21 is dropped without ACK: both
                            // buffers and the TO1 timer are reset, and reading continues for the
                            // next message.
                            if (result.getOperationCode() == 21L) {
                                startTime.restart();
                                stateRead = READ_STATE_CTRL_CODE;
                                LOG.debug("set stateRead to {} caused result.getOperationCode() == 21", stateRead);
                                bodyPacket.reset();
                                packet.reset();
                                LOG.debug("Return packet with OperationCode == 21");
                                break;
                            }
                            // Only a complete, accepted message gets this final ACK.
                            port.write(ACK);
                            LOG.debug("--> [{}]", String.format("%02X", ACK));

                            // Для коннекторных операций EOT не передаётся
                            if (!result.isConnectorOperation()) {
                                port.write(EOT);
                                LOG.debug("--> [{}]", String.format("%02X", EOT));
                            }
                            LOG.debug("Finish read {} packet.", packetType == SOH ? "SOH" : "STX");
                            return result;

                        default:
                            break;
                    }
                } else if (startTime.isExpired()) {
                    // Raised only while the buffer is empty and TO1 has run out since the start or
                    // the last restart.
                    throw new BankException("Превышено время ожидания данных");
                }
                ThreadUtils.sleep(10);
            }
        } catch (final Exception e) {
            // Any failure, including a CRC mismatch, a missing operation code, header errors and
            // number parsing, is rethrown as BankExecutionException, with the same message text
            // used for send failures.
            LOG.error("", e);
            throw new BankExecutionException(error_timeout_send_data, e);
        }
        // Reached only when the thread is interrupted; Thread.interrupted also clears the flag.
        return null;
    }

    /**
     * Reads a chunk header from the port: two little-endian length bytes, then that many bytes,
     * all returned together. It does not wait for data: an empty input buffer at any point, or any
     * other error, ends with BankExecutionException carrying the read-timeout text.
     */
    private ByteArrayOutputStream readHeaderSOHPacket() throws BankExecutionException {
        LOG.debug("Start Read Header");
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        // Starts at state 1 because readPacket has already consumed the control byte and the outer
        // length.
        int stateRead = 1;
        short len = 0, ptr = 0;

        while (true) {
            try {
                if (port.getInputStreamBufferSize() <= 0) {
                    throw new BankExecutionException(error_timeout_read_data);
                }
                byte c = (byte) port.read();
                LOG.debug("<-- [{}]", String.format("%02X", c));
                result.write(c);
                LOG.debug("Header is {}", BytesUtils.toString(result.toByteArray()));
                switch(stateRead) {
                    case 1:
                        len = (short) (c & 0x00FF);
                        stateRead = 2;
                        break;
                    case 2:
                        len |= (short) ((c << 8) & 0xFF00);
                        stateRead = 3;
                        break;
                    case 3:
                        // ptr counts the bytes after the length prefix; for a len of 5, the
                        // seventh byte read completes the header.
                        if (++ptr == len) {
                            return result;
                        }
                        break;
                }
                // The 10 ms pause gives the next header byte time to arrive before the next buffer
                // check.
                ThreadUtils.sleep(10);
            } catch (Exception e) {
                // The caught exception, including the timeout thrown above, is replaced by a new
                // one that carries no cause.
                throw new BankExecutionException(error_timeout_read_data);
            } finally {
                // This runs on every pass, not only at the end, because the finally belongs to the
                // try inside the loop.
                LOG.debug("Finish Read Header. Result is {}", BytesUtils.toString(result.toByteArray()));
            }
        }
    }

    /**
     * Finds the chunk number in a header returned by readHeaderSOHPacket. After the 2-byte length,
     * the header is a run of fields, each made of a tag byte, a 2-byte little-endian length and
     * the value; the field with tag 2 holds the number as decimal text. For example, the header 05
     * 00 02 02 00 31 32 has length 5, tag 2, value length 2 and value "12", so the method returns
     * 12.
     */
    private int getNumSOHPacket(byte[] header) throws BankException {
        final int    READ_STATE_CTRL_CODE = 0, READ_STATE_PACKET_LEN_LO = 1, READ_STATE_PACKET_LEN_HI = 2,
                READ_STATE_PACKET_DATA = 3;

        int stateRead = READ_STATE_CTRL_CODE, len = 0, ptr = 0, i = 0;
        boolean isNumPacket = false;
        byte[] result = null;

        int length = (short) (header[ptr++] & 0x00FF);
        length |= (short) ((header[ptr++] << 8) & 0xFF00);
        // The declared length excludes its own two bytes, so 2 is added to get the index where the
        // fields end.
        length += 2;

        while (ptr < length) {
            byte c = header[ptr++];
            switch (stateRead) {
                case READ_STATE_CTRL_CODE:
                    if (c == 2) { // поле с номером пакета
                        isNumPacket = true;
                    }
                    stateRead = READ_STATE_PACKET_LEN_LO;
                    break;
                case READ_STATE_PACKET_LEN_LO:
                    len = (short) (c & 0x00FF);
                    stateRead = READ_STATE_PACKET_LEN_HI;
                    break;
                case READ_STATE_PACKET_LEN_HI:
                    len |= (short) ((c << 8) & 0xFF00);
                    stateRead = READ_STATE_PACKET_DATA;
                    result = new byte[len];
                    i = 0;
                    break;
                case READ_STATE_PACKET_DATA:
                    if (isNumPacket) {
                        result[i] = c;
                    }
                    // When a value is complete, it is returned for tag 2; otherwise parsing moves
                    // on to the next field's tag.
                    if (++i == len) {
                        if (isNumPacket) {
                            // new String uses the platform default charset; a non-numeric value
                            // throws NumberFormatException, which readPacket's catch turns into
                            // BankExecutionException.
                            return Integer.parseInt(new String(result));
                        } else {
                            stateRead = READ_STATE_CTRL_CODE;
                        }
                    }
                    break;
            }
        }
        // Reached when the header holds no tag-2 field.
        throw new BankException(error_timeout_read_data);
    }

    /**
     * MSB-first CRC-16 with polynomial x^16+x^15+x^2+1 (0x8005) and initial value 0. Each bit of
     * each byte is fed in from the top: x16 is the feedback bit, and x15 and x2 become bits 15 and
     * 2 after the shift. The loop runs from offset up to min(data.length, length), so length acts
     * as an end index; both callers pass offset 0.
     */
    private short calcCRC(byte[] data, int offset, int length) {

        short CRC = 0;
        for (int i = offset; i < Math.min(data.length, length); i++) {
            byte byteCRC = data[i];
            for (int j = 0; j < 8; j++) {
                int x16 = (((byteCRC >> 7) & 1) ^ ((CRC >> 15) & 1)) != 0 ? 1 : 0;
                int x15 = ((x16 ^ ((CRC >> 14) & 1)) != 0) ? 1 : 0;
                int x2  = ((x16 ^ ((CRC >> 1) & 1)) != 0) ? 1 : 0;

                CRC <<= 1; byteCRC <<= 1;
                CRC |= x16 != 0 ? 1 : 0;
                CRC = (short) (x2 != 0 ? (CRC | (1 <<  2)) : (CRC & (~(1 <<  2))));
                CRC = (short) (x15 != 0 ? (CRC | (1 << 15)) : (CRC & (~(1 << 15))));
            }
        }

        // The bytes are swapped before returning, so a computed 0x1234 comes back as 0x3412; the
        // wire byte order on both sides depends on this.
        CRC = Short.reverseBytes(CRC);

        return CRC;
    }

}
