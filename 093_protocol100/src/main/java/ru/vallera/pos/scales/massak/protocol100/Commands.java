/*
 * Holds the protocol 100 byte constants: the three-byte prefix sent before each request, and the
 * request codes with the reply, error and refusal codes that go with them.
 */
package ru.vallera.pos.scales.massak.protocol100;

/**
 * Коды команд протокола 100 весов Масса-К.
 */
public class Commands {
    // заголовок посылки (0xF8, 0x55) и признак ПК (0xCE)
    public static final byte[] HEADER = new byte[]{(byte) 0xF8, (byte) 0x55, (byte) 0xCE};
    /**
     * The constants are grouped as a request code followed by the reply codes named for it; for
     * example, CMD_GET_MASSA 0x23 is answered by CMD_ACK_MASSA 0x24.
     */
    public static final byte CMD_ERROR = (byte) 0x28;
    public static final byte CMD_NACK = (byte) 0xF0;
    public static final byte CMD_GET_NAME = (byte) 0x20;
    public static final byte CMD_ACK_NAME = (byte) 0x21;

    public static final byte CMD_GET_MASSA = (byte) 0x23;
    public static final byte CMD_ACK_MASSA = (byte) 0x24;

    public static final byte CMD_SET_ZERO = (byte) 0x72;
    public static final byte CMD_ACK_SET = (byte) 0x27;

    public static final byte CMD_SET_TARE = (byte) 0xA3;
    public static final byte CMD_ACK_SET_TARE = (byte) 0x12;
    public static final byte CMD_NACK_TARE = (byte) 0x15;

    public static final byte CMD_GET_ZERO = (byte) 0x73;
    public static final byte CMD_ACK_ZERO = (byte) 0xF0;

    public static final byte CMD_GET_PARAMETERS = 0x75;
    public static final byte CMD_ACK_PARAMETERS = 0x76;
}
