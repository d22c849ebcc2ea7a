package ru.vallera.pos.fiscalprinter.pirit.connector.packets;

import ru.vallera.pos.fiscalprinter.pirit.Command;
import ru.vallera.pos.fiscalprinter.pirit.connector.PiritConnector;

/**
 * Абстракция Пакета, содержит следующие части:
 *
 * STX (1 байт) | PASSWORD (4 байта) | ID (1 байт) | COMMAND (2 байта) | [DATA] (n байт) | ETX (1 байт) | CRC (2 байта)
 * STX - обозначение начала пакета
 *
 * PASSWORD - пароль связи с ККТ
 *
 * ID - идентификатор пакета
 *
 * COMMAND - код команды
 * {@link ru.vallera.pos.fiscalprinter.pirit.Command}
 *
 * DATA - содержимое пакета, байты уникальны для каждой команды. разделитель 1C
 *
 * ETX - признак конца пакета
 *
 * CRC - контрольная сумма
 */
public abstract class Packet {
    /**
     * STX is a char so string concatenation appends the control character itself. The int codes
     * are cast to char or compared as bytes where they are used.
     */
    public static final char STX = 0x02;
    public static final int ETX = 3;
    public static final int ENQ = 5;
    public static final int ACK = 6;
    public static final int NAK = 21;

    abstract public Command getCommand();

    abstract public int getId();

    abstract public String toRawString();

    @Override
    public String toString() {
        return getCommand() + " " + PiritConnector.convertDebugLog(toRawString());
    }

    /**
     * Equality uses only the concrete class, command code and id; data and CRC are ignored.
     * Because classes must match, a SentPacket never equals a ReadPacket. Final keeps this
     * consistent with hashCode.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Packet that = (Packet) o;

        // A packet with a null command equals only itself.
        if (getCommand() == null || that.getCommand() == null) {
            return false;
        }

        if (getCommand().getCode() != that.getCommand().getCode()) {
            return false;
        }

        return getId() == that.getId();
    }

    @Override
    public final int hashCode() {
        int result = getCommand() != null ? getCommand().getCode() : 0;
        result = 31 * result + getId();
        return result;
    }
}
