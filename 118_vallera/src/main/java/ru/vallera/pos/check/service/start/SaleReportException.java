/*
 * Checked exception for failures to set up, write or publish a sale report.
 */
package ru.vallera.pos.check.service.start;

public class SaleReportException extends Exception {

    public SaleReportException(String message) {
        super(message);
    }


    public SaleReportException(String message, Throwable causedBy) {
        super(message, causedBy);
    }
}
