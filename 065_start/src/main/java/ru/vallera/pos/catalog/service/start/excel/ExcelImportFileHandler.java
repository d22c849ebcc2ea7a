/*
 * Reads xlsx goods files through the streaming POI event API, so a sheet is parsed as SAX events
 * without loading the whole workbook into memory. processFiles passes each path to processFile,
 * which opens the package read-only and takes the shared strings, the styles and the first sheet.
 * parseSheet then wires a HugeSheetHandler, built on the shared ImportProductsBatch, into an
 * XSSFSheetXMLHandler and returns what its finalization() yields. The same batch object receives
 * rows from every file and sheet.
 */
package ru.vallera.pos.catalog.service.start.excel;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Set;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ooxml.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.service.start.ImportProductsBatch;
import ru.vallera.viki.excel.ExcelImportResult;
import ru.cynelin.utils.time.StopTimer;

public class ExcelImportFileHandler {

  private static final Logger log = LoggerFactory.getLogger(ExcelImportFileHandler.class);

  private final ImportProductsBatch importProductsBatch;

  public ExcelImportFileHandler(final ImportProductsBatch importProductsBatch) {
    this.importProductsBatch = importProductsBatch;
  }

  /**
   * Основная точка входа для начала парсинга файлов
   */
  public ExcelImportResult processFiles(final Set<Path> goodsFiles) {
    // With an empty set the loop never runs and a fresh result is returned. Otherwise each file's
    // result replaces the previous one, so only the result of the last file iterated comes back.
    var currentExcel = new ExcelImportResult();
    for (var item : goodsFiles) {
      currentExcel = processFile(item);
    }
    return currentExcel;
  }

  /**
   * Обработка sheet в xlsx-файле
   * @param importBatch продукты
   * @param styles стили xlsx-файла
   * @param strings таблица общих строк
   * @param sheetInputStream поток документа
   *
   * @return {@link ExcelImportResult}
   */
  private ExcelImportResult parseSheet(final ImportProductsBatch importBatch, final StylesTable styles, final ReadOnlySharedStringsTable strings,
                                       final InputStream sheetInputStream) {
    try {
      var sheetParser = SAXHelper.newXMLReader();
      var sheetHandler = new HugeSheetHandler(importBatch);
      // No comments table is passed. The false flag makes the handler report cached formula
      // results instead of formula text, and the DataFormatter renders cell values as formatted
      // strings.
      ContentHandler handler = new XSSFSheetXMLHandler(
        styles, null, strings, sheetHandler, new DataFormatter(), false);
      sheetParser.setContentHandler(handler);
      sheetParser.parse(new InputSource(sheetInputStream));
      return sheetHandler.finalization();
    }
    catch (Exception e) {
      // Any parse failure is rethrown as an unchecked exception carrying only its message, and
      // processFile's catch then wraps it into CashException.
      throw new RuntimeException("Parser appears to be broken - " + e.getMessage());
    }
  }

  /**
   * Обрабатывает только первый лист файла
   */
  private ExcelImportResult processFile(final Path file) {
    var timer = new StopTimer();
    try (var pkg = OPCPackage.open(file.toFile(), PackageAccess.READ)) {
      var strings = new ReadOnlySharedStringsTable(pkg);
      var xssfReader = new XSSFReader(pkg);
      var styles = xssfReader.getStylesTable();
      var iter = (XSSFReader.SheetIterator)xssfReader.getSheetsData();
      log.debug("File has opened in {}", timer.getElapsedTimeAsStringAndRestart());
      while (iter.hasNext()) {
        var sheetName = "";
        try (var stream = iter.next()) {
          sheetName = iter.getSheetName();
          // Returning here means only the first sheet is parsed. The finally block still logs the
          // elapsed time, with an empty sheet name if opening the stream failed.
          return parseSheet(importProductsBatch, styles, strings, stream);
        }
        finally {
          log.debug("Sheet \"{}\" has parsed in {}", sheetName, timer.getElapsedTimeAsStringAndRestart());
        }
      }
    } catch (Throwable e) {
      throw new CashException("Возможно неверный формат Excel-файла", e);
    }
    // Reached only when the workbook contains no sheets.
    return new ExcelImportResult();
  }
}
