/*
 * Holds one report request: a command plus either a shift range or a date-time range. The
 * one-argument constructor serves commands without parameters, and the two-argument one splits a
 * parameter line at ';' and fills the fields that fit the command. Fields that cannot be filled
 * stay null, so callers must check getShiftFrom, getDateFrom and the others for null before use,
 * and toString gives a readable summary for logs.
 */
package ru.vallera.pos.check.service.start.filereports;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.AtolFormatterUtils;
import ru.cynelin.utils.formatters.Pattern;

public class SalesReportRequest {

    private static final Logger log = LoggerFactory.getLogger(SalesReportRequest.class);

    private AtolSalesFlagCommand command;
    private Long shiftFrom;
    private Long shiftTo;
    private LocalDateTime dateFrom;
    private LocalDateTime dateTo;

    public SalesReportRequest(AtolSalesFlagCommand command) {
        this.command = command;
    }

    public SalesReportRequest(AtolSalesFlagCommand command, String params) {
        this.command = command;
        
        // StringUtils.split drops empty tokens, so "5;;7" still yields two tokens.
        String[] parsedParams = StringUtils.split(params, ";");
        // Exactly two non-blank tokens are needed for a range, and any other count of tokens other
        // than one leaves every bound null.
        if (parsedParams.length == 2) {
            String first = StringUtils.trimToNull(parsedParams[0]);
            String second = StringUtils.trimToNull(parsedParams[1]);
            if (first != null && second != null) {
                try {
                    switch (command) {
                        case TRANSACTIONSBYDATERANGE:
                            dateFrom = AtolFormatterUtils.parseDate(first).atStartOfDay();
                            // The end becomes the last nanosecond of the second day, so the whole
                            // end day is included.
                            dateTo = AtolFormatterUtils.parseDate(second).atStartOfDay().plusDays(1).minusNanos(1);
                            break;
                        case TRANSACTIONSBYDATETIMERANGE:
                            dateFrom = AtolFormatterUtils.parseDateTime(first);
                            dateTo = AtolFormatterUtils.parseDateTime(second);
                            break;
                        case TRANSACTIONSBYSESSIONSRANGE :
                            // "5;7" gives shiftFrom 5 and shiftTo 7, while text that is not a
                            // number raises NumberFormatException, which is caught below.
                            shiftFrom = Long.valueOf(first);
                            shiftTo = Long.valueOf(second);
                            break;
                        default :
                            break;
                    }
                } catch (Exception e) {
                    // Failures are only logged, so the request is still built, with null bounds
                    // from the step that failed onward.
                    log.error("", e);
                }
            }
        } else if (parsedParams.length == 1 && params != null && command == AtolSalesFlagCommand.TRANSACTIONSBYDATERANGE) {
            dateFrom = AtolFormatterUtils.parseDate(params).atStartOfDay();
            dateTo = AtolFormatterUtils.parseDate(params).atStartOfDay().plusDays(1).minusNanos(1);
        }
    }

    public AtolSalesFlagCommand getCommand() {
        return command;
    }

    public Long getShiftFrom() {
        return shiftFrom;
    }

    public Long getShiftTo() {
        return shiftTo;
    }

    public LocalDateTime getDateFrom() {
        return dateFrom;
    }

    public LocalDateTime getDateTo() {
        return dateTo;
    }

    @Override
    public String toString() {
        // Each range is appended only when both of its bounds are set, so a failed parse prints
        // just the description.
        StringBuilder sb = new StringBuilder(command.getDescription());
        if (shiftFrom != null && shiftTo != null) {
            sb.append(' ').append("from ").append(shiftFrom).append(" to ").append(shiftTo);
        }
        if (dateFrom != null && dateTo != null) {
            sb.append(' ').append("from ").append(dateFrom.format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter()))
                    .append(" to ").append(dateTo.format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter()));
        }
        return sb.toString();
    }

}
