/*
 * Parses a complete response text into command, id, error code, data fields and CRC. It then
 * answers whether the CRC is valid and whether the response belongs to a given sent packet. ACK
 * and SYN are separate marker instances created without parsing, so all their fields stay at
 * defaults.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector.packets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterCommunicationException;
import ru.vallera.pos.fiscalprinter.pirit.Command;
import ru.vallera.pos.fiscalprinter.pirit.PiritUtils;
import ru.vallera.pos.fiscalprinter.pirit.ResBundleFiscalPrinterPirit;

public class ReadPacket extends Packet {
    private static final Logger log = LoggerFactory.getLogger(ReadPacket.class);
    public static final ReadPacket ACK = new ReadPacket();
    public static final ReadPacket SYN = new ReadPacket();

    private InDataPacket dataPacket;
    private int errorCode;
    private int readCRC;
    private int calculatedCRC;
    private Command command;
    private int id;
    private String stringPacket;

    private ReadPacket() {

    }

    ReadPacket(String packet) throws FiscalPrinterCommunicationException {
        stringPacket = packet; //формат пакета "STX" + "ID" + "COMMAND_CODE" + "ERROR_CODE" + DATA + "ETX" + "CRC"
        try {
            // Characters 2 and 3 are read as a hex command code; a null command from the lookup
            // makes isApplicableFor false.
            command = Command.getCommand(Integer.parseInt(packet.substring(2, 4), 16)); // "COMMAND_CODE"
            id = (int) packet.charAt(1); //'ID'
            // CRC - последние два символа пакета
            readCRC = Integer.parseInt(packet.substring(packet.length() - 2), 16);
            // The CRC is computed over everything before the last two characters, STX and ETX
            // included. It is only compared later, by isCRCValid, not checked here.
            calculatedCRC = PiritUtils.calculateCrc(StringUtils.substring(packet, 0, packet.length() - 2));
            errorCode = Integer.parseInt(packet.substring(4, 6), 16); //"ERROR_CODE"
            // Data runs from index 6 up to ETX; for a 12-character packet, that is characters 6 to
            // 8.
            dataPacket = new InDataPacket(packet.substring(6, packet.length() - 3));
        } catch (NumberFormatException nfe) {
            // Malformed hex is logged and turned into a FiscalPrinterCommunicationException of
            // type FISCAL_ERROR.
            log.error("ReadPacket({})", packet, nfe);
            throw new FiscalPrinterCommunicationException(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA"), CashErrorType.FISCAL_ERROR);
        }


    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasError() {
        return getErrorCode() != 0;
    }

    /**
     * Matches on command code and packet id; a response whose command was not recognised never
     * matches.
     */
    public boolean isApplicableFor(SentPacket sentPacket) {
        return command != null &&
                command.getCode() == sentPacket.getCommand().getCode() &&
                id == sentPacket.getId();
    }

    public InDataPacket getDataPacket() {
        return dataPacket;
    }

    public boolean isCRCValid() {
        return calculatedCRC == readCRC;
    }

    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toRawString() {
        return stringPacket;
    }

    public int getCalculatedCRC() {
        return calculatedCRC;
    }
}
