/*
 * Builds a sales report text file by writing into a sibling ".tmp" file and then publishing it by
 * renaming that file onto the final path. A factory method runs initReport, which clears any stale
 * temp file, decides what to do with an existing report, and writes a header when a new report is
 * started. Callers then add text with printLn or writeTo, and finally call publish, which deletes
 * the old final file, opens permissions, syncs the file system through the script service and
 * renames temp to final. A first line of "#" marks a report as not yet processed; any other first
 * line, after BOM removal, counts as processed.
 */
package ru.vallera.pos.check.service.start;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.utils.XMLUtils;
import ru.cynelin.start.services.script.CashScriptService;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

public class SaleReport {

    private static final Logger log = LoggerFactory.getLogger(SaleReport.class);

    /**
     * The temp file sits in the same directory as the report and uses the report's file name plus
     * this suffix.
     */
    private static final String TMP_SUFFIX = ".tmp";
    /**
     * Written as the first header line of every new report and compared against the first line of
     * an existing report to tell whether it was processed.
     */
    private static final String NOT_PROCESSED_FLAG = "#";
    public static final String LINE_DELIMITER = "\r\n";

    private final Long cashNumber;
    private final Charset reportEncoding;
    private final boolean insertBOM;

    /**
     * Set only at the end of a successful publish, so a publish that threw can be called again,
     * but a completed one cannot.
     */
    private boolean isPublished;

    private final File reportTempFile;
    private final File reportFile;

    private SaleReport(Long cashNumber, Path reportFilePath, Charset reportEncoding, boolean insertBOM) {
        this.cashNumber = cashNumber;
        this.reportEncoding = reportEncoding;
        this.insertBOM = insertBOM;
        this.reportFile = reportFilePath.toFile();
        // resolveSibling keeps the temp file next to the report, e.g. "report.txt" becomes
        // "report.txt.tmp", so the final rename stays inside one directory.
        this.reportTempFile = reportFilePath.resolveSibling(String.valueOf(reportFilePath.getFileName()) + TMP_SUFFIX).toFile();
    }

    /**
     * Инициализация продажного отчета, с заменой существующего файла.
     *
     * @param cashNumber    - номер кассы
     * @param reportFile    - файл отчета
     * @param reportEncoding - кодировка файла отчета
     * @param insertBOM     - добавлять ли BOM в начало файла
     */
    public static SaleReport makeReportWithOverWrite(Long cashNumber, Path reportFile, Charset reportEncoding, boolean insertBOM) throws SaleReportException {
        return new SaleReport(cashNumber, reportFile, reportEncoding, insertBOM).initReport(true);
    }

    /**
     * Инициализация продажного отчета, с добавлением записей в существующий файл.
     *
     * @throws SaleReportException
     */
    public static SaleReport makeReport(Long cashNumber, Path reportFile, Charset reportEncoding, boolean insertBOM) throws SaleReportException {
        return new SaleReport(cashNumber, reportFile, reportEncoding, insertBOM).initReport(false);
    }

    /**
     * The temp file is removed first so that no earlier output leaks in. A true result means a
     * fresh report is started and gets a header; false means an unprocessed report was moved into
     * the temp file and new lines are appended after its existing header.
     */
    private SaleReport initReport(boolean isOverwriteExistReport) throws SaleReportException {
        try {
            deleteTempFile();
            if (renameOrDeleteIfExist(isOverwriteExistReport)) {
                writeHeadToReportFile(generateReportNumber());
            }
            return this;
        } catch (IOException e) {
            throw new SaleReportException("Unable to init report", e);
        }
    }

    /**
     * Returns true when no usable report is left (none existed or it was deleted), false only when
     * an unprocessed report was moved into the temp file; a failed delete throws instead.
     */
    private boolean renameOrDeleteIfExist(boolean isOverwriteExistReport) throws IOException {
        if (!reportFile.exists()) {
            return true;
        }

        if (isOverwriteExistReport) {
            if (reportFile.delete()) {
                log.debug("Old not yet processed report is deleted");
                return true;
            }
            throw new IOException("Unable to replace old not yet processed report");
        }

        if (!isFileAlreadyProcessed()) {
            StopTimer t = new StopTimer();
            // The old unprocessed content becomes the start of the temp file, so the writes that
            // follow append to it.
            XMLUtils.moveFile(reportFile, reportTempFile, insertBOM);
            log.debug("Exist not yet processed report is renamed to append new report in {}", t.getElapsedTimeAsString());
            return false;
        }

        if (reportFile.delete()) {
            log.debug("Already processed old report is deleted");
            return true;
        }
        throw new IOException("Unable to delete already processed report");
    }

    private boolean isFileAlreadyProcessed() throws IOException {
        try {
            // The BOM is stripped before comparing so a file written with insertBOM still matches
            // "#"; any failure while reading or checking is rethrown as IOException.
            return !StringUtils.equals(NOT_PROCESSED_FLAG, XMLUtils.removeBOM(Files.readFirstLine(reportFile, reportEncoding)));
        } catch (Exception e) {
            throw new IOException("Unable to check is report processed", e);
        }
    }

    private void deleteTempFile() throws IOException {
        if (reportTempFile.exists() && !reportTempFile.delete()) {
            throw new IOException("Unable to delete temp report file");
        }
    }

    private String generateReportNumber() {
        // Produces 15 digits: two each for year, month, day, hour, minute and second, then three
        // for milliseconds.
        return new SimpleDateFormat("yyMMddHHmmssSSS").format(Now.date());
    }

    private void writeHeadToReportFile(String reportNumber) throws IOException {
        // Gives three CRLF-terminated lines: the "#" flag, the cash number and the report number.
        printLn(NOT_PROCESSED_FLAG + LINE_DELIMITER + cashNumber + LINE_DELIMITER + reportNumber);
    }

    public void printLn(String content) throws IOException {
        writeTo(content + LINE_DELIMITER);
    }

    public void writeTo(String content) throws IOException {
        // The BOM is prepended only when the temp file does not exist yet, i.e. on the first write
        // of a fresh report, so it appears once at the start; after a move from an old report the
        // temp file already exists and no second BOM is added.
        FileUtils.writeStringToFile(reportTempFile, (!reportTempFile.exists() && insertBOM ? "\ufeff" : StringUtils.EMPTY) + content, reportEncoding, true);
    }

    public void publish(CashScriptService cashScript) throws SaleReportException {

        if (isPublished) {
            throw new SaleReportException("Report is already published");
        }

        // File.renameTo may fail when the target exists, depending on the platform, so the old
        // final report is removed before renaming.
        deleteOldReportBeforeWrite();

        setWritableToAnonymousUser();

        cashScript.syncFileSystem();

        renameToFinal();

        isPublished = true;
    }

    protected void deleteOldReportBeforeWrite() throws SaleReportException {
        if (reportFile.exists()) {
            if (!reportFile.delete()) {
                throw new SaleReportException("Unable to delete old report");
            }
            log.debug("Old report is deleted");
        }
    }

    protected void renameToFinal() throws SaleReportException {
        if (!reportTempFile.renameTo(reportFile)) {
            throw new SaleReportException("Unable to rename temp report to final one");
        }
        log.debug("Temp report is renamed to final one");
    }

    protected void setWritableToAnonymousUser() throws SaleReportException {
        // The false argument applies the permission to all users, not only the owner.
        if (!reportTempFile.setWritable(true, false)) {
            throw new SaleReportException("Unable to set writable to temp report");
        }
        if (!reportTempFile.setReadable(true, false)) {
            throw new SaleReportException("Unable to setReadable to temp report");
        }
    }
}
