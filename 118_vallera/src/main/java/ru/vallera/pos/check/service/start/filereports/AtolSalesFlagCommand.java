/*
 * Lists the commands that a sales flag file can carry, each with a readable description and a flag
 * that is true only for the two shift reports that need no parameters. getByName maps text to a
 * constant without regard to case and returns UNKNOWN_COMMAND for anything that does not match.
 */
package ru.vallera.pos.check.service.start.filereports;

import org.apache.commons.lang3.StringUtils;

public enum AtolSalesFlagCommand {
    UNKNOWN_COMMAND("Unknown command"),

    CS_DELETE_ALL_SHIFTS("Delete all closed shifts"),

    CURSESSIONTRANSACTIONS(true, "Report by current shift"),

    LASTSESSIONTRANSACTIONS(true, "Report by last shift"),

    TRANSACTIONSBYSESSIONSRANGE("Report by shift range"),

    TRANSACTIONSBYDATERANGE("Report by date range"),

    TRANSACTIONSBYDATETIMERANGE("Report by date and time range");

    private String description;
    private boolean isVoid;

    private AtolSalesFlagCommand(boolean isVoid, String description) {
        this.isVoid = isVoid;
        this.description = description;
    }

    private AtolSalesFlagCommand(String description) {
        this(false, description);
    }

    private AtolSalesFlagCommand() {
        this(false, null);
    }

    /**
     * Any exception is caught, including one from null input or an unmatched name, so this never
     * throws and falls back to UNKNOWN_COMMAND.
     */
    public static AtolSalesFlagCommand getByName(String commandName) {
        try {
            return valueOf(commandName.toUpperCase());
        } catch (Exception e) {
            return UNKNOWN_COMMAND;
        }
    }

    public boolean isVoid() {
        return isVoid;
    }

    /**
     * Uses the constant name when description is null.
     */
    public String getDescription() {
        return StringUtils.defaultString(description, name());
    }

}
