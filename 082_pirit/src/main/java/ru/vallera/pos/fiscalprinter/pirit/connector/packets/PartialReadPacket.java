/*
 * Collects response bytes from the port one at a time until they form a whole packet. It then
 * decodes them with the Pirit encoding and passes the text to ReadPacket for parsing.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector.packets;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterCommunicationException;
import ru.vallera.pos.fiscalprinter.pirit.PiritUtils;

/**
 * Накапливает байты ответа из порта до получения полного пакета
 */
public class PartialReadPacket {
    /** Минимальная длина пакета ответа */
    private static final int MIN_ANSWER_PACKET_LENGTH = 9;

    private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    public void append(int read) {
        // Zero bytes are skipped, so they never count toward the length or the ETX position.
        if (read != 0) { // исключаем 0х00
            baos.write((byte) read & 0xFF);
        }
    }

    public boolean isEmpty() {
        return baos.size() == 0;
    }

    public ReadPacket toCompletePacket() throws FiscalPrinterCommunicationException {
        if (isPacketComplete()) {
            return new ReadPacket(toString());
        }
        // Calling this before isPacketComplete is true throws IllegalStateException.
        throw new IllegalStateException("Unable to parse partial packet");
    }

    public boolean isPacketComplete() {
        // Complete means at least nine bytes with ETX third from the end, leaving the last two
        // bytes for the CRC digits.
        if (baos.size() < MIN_ANSWER_PACKET_LENGTH) {
            return false;
        }
        byte[] bytes = baos.toByteArray();

        return bytes[bytes.length - 3] == Packet.ETX;
    }

    @Override
    public String toString() {
        try {
            return baos.toString(PiritUtils.ENCODING.name());
        } catch (UnsupportedEncodingException e) {
            // The checked exception is rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
