/*
 * Frames a command for the device as STX, the fixed password, the id as one character, the hex
 * command code, the data fields, ETX and a hex CRC. The frame is built once in the constructor and
 * reused by toBytes and toRawString. A second form for macros replaces the field separators with
 * ';'.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector.packets;

import ru.vallera.pos.fiscalprinter.pirit.Command;
import ru.vallera.pos.fiscalprinter.pirit.PiritUtils;
import ru.vallera.pos.fiscalprinter.pirit.connector.PacketHelper;

public class SentPacket extends Packet {
    private static final String PASSWORD = "PIRI";

    private final Command command;
    private final int id;
    private final String stringPacket;
    private final String macrosData;
    private final OutDataPacket dataPacket;

    public SentPacket(Command command, int id, OutDataPacket dataPacket) {
        this.command = command;
        this.id = id;
        this.dataPacket = dataPacket;
        // A null data packet yields a frame with no data fields.
        String data = this.dataPacket != null ? this.dataPacket.getData().toString() : "";
        macrosData = data.replace('\u001c', ';');
        stringPacket = preparePacket(data);
    }

    private String preparePacket(String data) {
        // The id is written as a single raw char, not as hex digits.
        String packet = STX + PASSWORD + (char) id + PacketHelper.formatToHex(command.getCode()) + data + (char) ETX;
        // The CRC covers the whole frame from STX through ETX and is appended in hex.
        return packet + PacketHelper.formatToHex(PiritUtils.calculateCrc(packet));
    }

    public byte[] toBytes() {
        return stringPacket.getBytes(PiritUtils.ENCODING);
    }

    /**
     * Строка команды для макроса: код команды и данные пакета, разделённые ';'
     **/
    public String toBytesToMacros() {
        // For data "1\x1C2\x1C" the result is the hex command code, then ";1;2;", then CRLF.
        return new StringBuilder(PacketHelper.formatToHex(command.getCode()))
                .append(";").append(macrosData).append("\r\n").toString();
    }

    @Override
    public String toRawString() {
        return stringPacket;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Command getCommand() {
        return command;
    }

    public OutDataPacket getDataPacket() {
        return dataPacket;
    }
}
