/*
 * Turns the lines of a sales flag file into report requests, one line per call and in file order,
 * because the handler remembers the last command line it saw. A "$$$" line sets the command: the
 * parameterless shift reports and the shift deletion return a request at once, while range
 * commands return null and wait. Each following plain line then becomes a request for the
 * remembered range command, so one command line can be followed by several ranges.
 */
package ru.vallera.pos.check.service.start.filereports;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.service.start.SaleReportException;

public class SalesFlagFileHandler {

    private static final String COMMENT_PREFIX = "//";
    private static final String COMMAND_PREFIX = "$$$";
    private static final String COMMAND_PREFIX_2 = "#";
    private static final String COMMAND_PREFIX_3 = "@";

    private static final AtolSalesFlagCommand DEFAULT_COMMAND = AtolSalesFlagCommand.UNKNOWN_COMMAND;

    private AtolSalesFlagCommand currentCommand = DEFAULT_COMMAND;

    public SalesReportRequest handle(String rawLine) throws SaleReportException {
        String line = StringUtils.trimToNull(rawLine);
        // Blank lines, "//" comments and lines starting with "#" or "@" yield null and leave
        // currentCommand unchanged.
        if (line == null || line.startsWith(COMMENT_PREFIX) || line.startsWith(COMMAND_PREFIX_2) || line.startsWith(COMMAND_PREFIX_3)) {
            return null;
        }

        if (line.startsWith(COMMAND_PREFIX)) {
            // Every '$' in the line is removed, not just the prefix, so
            // "$$$CurSessionTransactions" becomes a name that getByName upper-cases into
            // CURSESSIONTRANSACTIONS.
            currentCommand = AtolSalesFlagCommand.getByName(line.replace("$", ""));
            switch (currentCommand) {
                case CURSESSIONTRANSACTIONS :
                case LASTSESSIONTRANSACTIONS :
                    return new SalesReportRequest(currentCommand);
                case TRANSACTIONSBYDATERANGE:
                case TRANSACTIONSBYDATETIMERANGE:
                case TRANSACTIONSBYSESSIONSRANGE :
                    // isVoid is false for all three range constants, so the command stays set for
                    // the parameter lines that follow.
                    if(currentCommand.isVoid()) {
                        currentCommand = DEFAULT_COMMAND;
                    }
                    return null;
                case CS_DELETE_ALL_SHIFTS :
                    return new SalesReportRequest(currentCommand);
                // Reached for UNKNOWN_COMMAND, which also stays current, so later parameter lines
                // throw as well.
                default:
                    throw new SaleReportException("Not yet supported request " + line);
            }
        }
        
        // A plain line is read as parameters for the current command, so after
        // "$$$TransactionsBySessionsRange" the line "5;7" gives a request for shifts 5 to 7.
        switch (currentCommand) {
            case TRANSACTIONSBYDATERANGE:
            case TRANSACTIONSBYDATETIMERANGE:
            case TRANSACTIONSBYSESSIONSRANGE :
                return new SalesReportRequest(currentCommand, line);
            case UNKNOWN_COMMAND:
                throw new SaleReportException("Not yet supported command " + currentCommand);
            // Reached when a plain line follows a parameterless command such as
            // CURSESSIONTRANSACTIONS or CS_DELETE_ALL_SHIFTS.
            default:
                throw new SaleReportException("Not handled request " + currentCommand);
        }
    }

}
