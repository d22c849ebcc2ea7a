/*
 * Builds a sale report in a temporary sibling file and publishes it by renaming it to the final
 * path. A factory method first deletes any stale temp file and decides what to do with an existing
 * final report. It then writes a three-line head: the not-processed marker, the cash number and a
 * timestamp report number. The head is skipped when an unprocessed report was moved into the temp
 * file so the new report can be appended to it. Callers then append lines in cp1251 with CRLF
 * endings and call publish once to swap the temp file into place.
 */
package ru.vallera.pos.check.service.start;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.service.start.filereports.transactions.BaseTransaction;
import ru.cynelin.start.services.script.CashScriptService;
import ru.cynelin.utils.time.Now;

public class SaleReport {

    private static final Logger log = LoggerFactory.getLogger(SaleReport.class);

    private static final String TMP_SUFFIX = ".tmp";
    /**
     * A report whose first line equals this marker counts as not yet processed.
     */
    private static final String NOT_PROCESSED_FLAG = "#";
    static final String ENCODING = "cp1251";
    static final String LINE_DELIMITER = "\r\n";

    private Long cashNumber;
    private boolean isPublished;
    private File reportTempFile;
    private File reportFile;

    private final Charset reportCharset = Charset.forName(ENCODING);


    /**
     * Makes sale report, an existing old report file is overwritten.
     */
    public static SaleReport makeReportWithOverWrite(Long cashNumber, Path reportFile)
            throws SaleReportException{
        return new SaleReport(cashNumber, reportFile).initReport(true);
    }


    /**
     * Makes sale report; if an existing report file is not yet processed,
     * the new report is appended to it.
     */
    public static SaleReport makeReport(Long cashNumber, Path reportFile)
            throws SaleReportException {
        return new SaleReport(cashNumber, reportFile).initReport(false);
    }


    private SaleReport(Long cashNumber, Path reportFilePath) {
        this.cashNumber = cashNumber;
        this.reportFile = reportFilePath.toFile();
        // The temp file sits next to the report with .tmp appended, e.g. sales.txt becomes
        // sales.txt.tmp.
        this.reportTempFile = reportFilePath.resolveSibling(reportFilePath.getFileName() + TMP_SUFFIX).toFile();
    }


    private SaleReport initReport(boolean isOverwriteExistReport)
            throws SaleReportException {
        try {
            // Removing leftovers first keeps old temp content out of the new report and clears the
            // target of the rename done when appending.
            deleteTempFile();
            // No head is written when an unprocessed report was moved into the temp file, because
            // that file already starts with one.
            if (renameOrDeleteIfExist(isOverwriteExistReport)) {
                writeHeadToReportFile(generateReportNumber());
            }
        } catch (IOException e) {
            throw new SaleReportException("Unable to init report", e);
        }
        return this;
    }


    private boolean renameOrDeleteIfExist(boolean isOverwriteExistReport) throws IOException {
        if (!reportFile.exists()) {
            return true;

         } else if (isOverwriteExistReport) {
            if (!reportFile.delete()) {
                throw new IOException("Unable to replace old not yet processed report");
            } else {
                log.debug("Old not yet processed report is deleted");
            }

        } else if (!isFileAlreadyProcessed()) {
            if (!reportFile.renameTo(this.reportTempFile)) {
                throw new IOException("Unable to rename not yet processed report");
            } else {
                log.debug("Exist not yet processed report is renamed to append new report");
                return false;
            }

        } else if (!reportFile.delete()) {
            throw new IOException("Unable to delete already processed report");
        } else {
            log.debug("Already processed old report is deleted");
        }
        return true;
    }

    private boolean isFileAlreadyProcessed() throws IOException {
        try {
            // Any first line other than the exact marker counts as processed, including the null
            // Guava returns for an empty file.
            return !NOT_PROCESSED_FLAG.equals(Files.readFirstLine(this.reportFile, this.reportCharset));
        } catch (Exception e) {
            throw new IOException("Unable to check is report processed", e);
        }
    }


    private void deleteTempFile() throws IOException {
        if (this.reportTempFile.exists() && !this.reportTempFile.delete()) {
            throw new IOException("Unable to delete temp report file");
        }
    }

    
    private String generateReportNumber() {
        // Fifteen digits, from the two-digit year down to milliseconds; two reports made in the
        // same millisecond get equal numbers.
        return new SimpleDateFormat("yyMMddHHmmssSSS").format(Now.date());
    }


    private void writeHeadToReportFile(String reportNumber) throws IOException {
        printLn(NOT_PROCESSED_FLAG + LINE_DELIMITER +
                String.valueOf(this.cashNumber) + LINE_DELIMITER +
                reportNumber
        );
    }


    public void printLn(BaseTransaction content) throws IOException {
        printLn(content.toString());
    }


    public void printLn(String content) throws IOException {
        this.writeTo(content + LINE_DELIMITER);
    }


    public void writeTo(String content) throws IOException {
        // Appends to the temp file, creating it if needed; each call opens and closes the file.
        FileUtils.writeStringToFile(this.reportTempFile, content, this.reportCharset, true);
    }


    /**
     * Order matters: the old final report is removed and the temp file opened to all users before
     * the file-system sync, and the rename comes last. A failure throws before isPublished is set,
     * so publish can be retried, while a call after a successful publish throws.
     */
    public void publish(CashScriptService cashScript) throws SaleReportException {
        if (isPublished) {
            throw new SaleReportException("Report is already published");
        }
        this.deleteOldReportBeforeWrite();
        this.setWritableToAnonymousUser();

        cashScript.syncFileSystem();

        this.renameToFinal();
        isPublished = true;
    }


    protected void deleteOldReportBeforeWrite() throws SaleReportException {
        if (this.reportFile.exists()) {
            if (!this.reportFile.delete()) {
                throw new SaleReportException("Unable to delete old report");
            } else {
                log.debug("Old report is deleted");
            }
        }
    }


    protected void renameToFinal() throws SaleReportException {
        if (!this.reportTempFile.renameTo(this.reportFile)) {
            throw new SaleReportException("Unable to rename temp report to final one");
        }
        log.debug("Temp report is renamed to final one");

    }


    protected void setWritableToAnonymousUser() throws SaleReportException {
        // The false owner-only argument grants the permission to every user, not just the owner.
        if (!this.reportTempFile.setWritable(true, false)) {
            throw new SaleReportException("Unable to set writable to temp report");
        }
        if (!this.reportTempFile.setReadable(true, false)) {
            throw new SaleReportException("Unable to setReadable to temp report");
        }
    }

}
