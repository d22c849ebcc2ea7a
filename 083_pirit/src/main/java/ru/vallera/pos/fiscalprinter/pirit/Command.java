/*
 * Lists the fiscal printer's protocol commands, each with its numeric code and the read and ping
 * timeouts a connector should use while it waits for the reply. Some constants are variants that
 * reuse another constant's code with different timeouts. They record their source in clonedFrom
 * and are left out of the reverse lookup, so getCommand maps a code back to the base command only,
 * or to UNSUPPORTED. Timeouts default to the PiritConnector values, and the read timeout can be
 * changed at run time.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.vallera.pos.fiscalprinter.pirit.connector.PiritConnector;

public enum Command {

    /**
     * Code -1 matches none of the nonnegative codes below, and getCommand returns this constant as
     * the fallback for unknown codes.
     */
    UNSUPPORTED(-1),

    GET_STATUS(0x00, Duration.ofSeconds(1)),
    /**
     * Shares code 0x00 with GET_STATUS but waits with the connector defaults instead of the
     * one-second read timeout.
     */
    GET_STATUS_AS_PING(GET_STATUS, PiritConnector.READ_TIME_OUT, PiritConnector.PING_TIME_OUT),
    GET_COUNTERS(0x01), GET_LITE_COUNTERS(GET_COUNTERS, Duration.ofMillis(1500), Duration.ofMillis(700)),
    GET_INFO(0x02),
    GET_WIFI_VERSION(GET_INFO, Duration.ofSeconds(10), Duration.ofSeconds(1)),
    GET_INFO_LITE(GET_INFO, Duration.ofMillis(1500), Duration.ofMillis(700)),
    GET_RECEIPT_DATA(0x03, PiritConnector.READ_TIME_OUT, Duration.ofSeconds(1)),
    GET_PRINTER_STATUS(0x04, Duration.ofMillis(1500)),
    GET_SERVICE_INFO(0x05),
    GET_DETAILED_ERROR_INFO(0x06),
    START_WORK(0x10),
    GET_CONFIGURATION_TABLE(0x11),
    SET_CONFIGURATION_TABLE(0x12),
    GET_DATE(0x13),
    SET_DATE(0x14),
    SET_LOGO(0x15, Duration.ofSeconds(15)),
    REMOVE_LOGO(0x16),
    PRINT_X_REPORT(0x20),
    PRINT_Z_REPORT(0x21, Duration.ofMinutes(1)),
    PRINT_CONTROL_TAPE(0x22),
    OPEN_SHIFT_IN_FN(0x23, Duration.ofMinutes(1)),
    SET_KTN_DATA(0x24),
    OPEN_DOCUMENT(0x30),
    CLOSE_DOCUMENT(0x31, Duration.ofMinutes(2)),
    CANCEL_DOCUMENT(0x32, Duration.ofMinutes(2)),
    DEFER_DOCUMENT(0x33, Duration.ofMinutes(2)),
    PRINT_STRING(0x40),
    PRINT_BARCODE(0x41),
    ADD_ITEM(0x42),
    SUBTOTAL(0x44),
    ADD_DISCOUNT(0x45),
    ADD_PAYMENT(0x47),
    ADD_MONEY_IN_OUT(0x48),
    PRINT_REQUISITE(0x49),
    OPEN_CHECK_COPY(0x53),
    PRINT_IMAGE(0x55, Duration.ofSeconds(15)),
    PRINT_OFD_REQUISITE(0x57),
    PRINT_CORRECTION(0x58, Duration.ofSeconds(30)),
    PRINT_CURRENT_FN_REPORT(0x59, Duration.ofSeconds(30)),
    FN_REGISTRATION(0x60),
    TECHNOLOGICAL_RESET(0x63, Duration.ofMinutes(1)),
    CLOSE_FN_ARCHIVE(0x71, Duration.ofMinutes(1)),
    PRINT_FN_DOCUMENT(0x73),
    WRITE_OFD_ANSWER(0x77),
    GET_FN_INFO(0x78, Duration.ofSeconds(30)),
    MARKED_CODE(0x79, PiritConnector.READ_TIME_OUT, Duration.ofSeconds(5)),
    /**
     * Uses code 0x79 like MARKED_CODE, so a lookup of 0x79 yields MARKED_CODE, not this constant.
     */
    SEND_OFD_DOCUMENT(MARKED_CODE, Duration.ofMinutes(1), PiritConnector.PING_TIME_OUT),
    OPEN_MONEY_DRAWER(0x80),
    STATUS_MONEY_DRAWER(0x81, Duration.ofSeconds(1)),
    STATUS_MONEY_DRAWER_FOR_NORMALIZE(STATUS_MONEY_DRAWER, Duration.ofSeconds(20), Duration.ofSeconds(10)),
    BEEP(0x82),
    WIFI_SET_PARAMETERS(0x85),
    WIFI_GET_PARAMETERS(0x86),
    WIFI_UPDATE_FIRMWARE(0x87, Duration.ofMinutes(5)),
    AUTHORIZATION(0x90, Duration.ofMinutes(1)),
    READ_EKLZ_DATA(0x91),

    CLEAR_FN_ARCHIVE(0x9B, Duration.ofSeconds(90)),
    RESTART(0x9C, Duration.ofSeconds(10)),
    SWITCH_TO_FLASH_PRINTER_FIRMWARE(0x9D),
    FORCE_CLOSE_SHIFT(0xA0, Duration.ofMinutes(1)),
    PRINT_LAST_Z_REPORT(0xA1),
    SET_RESOLVED_OFD_IP(0x9F, Duration.ofSeconds(1)),
    KEY_ACTIVATION(0xAA, Duration.ofSeconds(15));

    private final int code;
    /**
     * Stays null for base commands and is set only by the variant constructor. The static lookup
     * uses that null check to tell base commands from variants.
     */
    private Command clonedFrom;

    /**
     * Field initializers run before each constructor body, so constructors that take timeouts
     * overwrite these defaults. The one-argument constructor keeps both defaults.
     */
    private Duration readTimeOut = PiritConnector.READ_TIME_OUT;
    private Duration pingTimeOut = PiritConnector.PING_TIME_OUT;

    /**
     * Filled in a static block after all constants exist, since enum constructors cannot use
     * static fields.
     */
    private static final Map<Integer, Command> codeToCommandMap = new HashMap<>();
    static {
        // only original commands are mapped; the first one registered for a code wins
        Arrays.stream(values())
                .filter(command -> command.clonedFrom == null)
                .forEach(command -> codeToCommandMap.putIfAbsent(command.getCode(), command));
    }

    Command(int code) {
        this.code = code;
    }

    /**
     * The source constant must be declared above this one, and its code is copied through the
     * three-argument constructor.
     */
    Command(Command clonedFrom, Duration readTimeOut, Duration pingTimeOut) {
        this(clonedFrom.getCode(), readTimeOut, pingTimeOut);
        this.clonedFrom = clonedFrom;
    }

    Command(int code, Duration readTimeOut, Duration pingTimeOut) {
        this.code = code;
        this.readTimeOut = readTimeOut;
        this.pingTimeOut = pingTimeOut;
    }

    Command(int code, Duration readTimeOut) {
        this.code = code;
        this.readTimeOut = readTimeOut;
    }

    public int getCode() {
        return code;
    }

    public Duration getReadTimeOut() {
        return readTimeOut;
    }

    /**
     * Each constant is a single shared instance, so a new value applies to every later use of that
     * command in the program.
     */
    public void setReadTimeOut(Duration value) {
        readTimeOut = value;
    }

    public Duration getPingTimeOut() {
        return pingTimeOut;
    }

    /**
     * For example, 0x79 returns MARKED_CODE and 0x07 returns UNSUPPORTED.
     */
    public static Command getCommand(int command) {
        return codeToCommandMap.getOrDefault(command, UNSUPPORTED);
    }
}
