/*
 * Turns a fiscal document into printable lines by following an XML layout template, then sends the
 * lines to a printer plugin. One of the generate overloads parses the template into a Document
 * tree with JAXB. printDocument walks its sections and asks the subclass's processSection for each
 * section's lines, which it builds with processTextSection, processList and processLines. Those
 * helpers check each line's condition against a map of values and fit its cells to the plugin's
 * row width for the font, clipping one cell or wrapping overflow onto extra lines. Call generate
 * and setPlugin before printDocument, because widths come from plugin.getMaxCharRow.
 */
package ru.vallera.pos.fiscalprinter.templates;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.DocumentSection;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.ResBundleFiscalPrinter;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LongExtended;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TemplatedServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.templates.parser.AbstractList;
import ru.vallera.pos.fiscalprinter.templates.parser.Aligns;
import ru.vallera.pos.fiscalprinter.templates.parser.ArithmeticOperations;
import ru.vallera.pos.fiscalprinter.templates.parser.Condition;
import ru.vallera.pos.fiscalprinter.templates.parser.Document;
import ru.vallera.pos.fiscalprinter.templates.parser.Element;
import ru.vallera.pos.fiscalprinter.templates.parser.Fillers;
import ru.vallera.pos.fiscalprinter.templates.parser.Function;
import ru.vallera.pos.fiscalprinter.templates.parser.Line;
import ru.vallera.pos.fiscalprinter.templates.parser.LineCell;
import ru.vallera.pos.fiscalprinter.templates.parser.LogicalElement;
import ru.vallera.pos.fiscalprinter.templates.parser.LogicalOperations;
import ru.vallera.pos.fiscalprinter.templates.parser.Operand;
import ru.vallera.pos.fiscalprinter.templates.parser.Operation;
import ru.vallera.pos.fiscalprinter.templates.parser.Section;
import ru.vallera.pos.fiscalprinter.templates.parser.VarArithmetic;
import ru.vallera.pos.fiscalprinter.templates.parser.VarLogical;
import ru.vallera.pos.fiscalprinter.utils.StringAlignFormatter;

/**
 * Subclasses implement processSection for one document type; this base holds the parsed template,
 * the plugin and the document being printed, and supplies the shared layout, arithmetic and
 * condition logic.
 */
public abstract class DocumentTemplate<T extends FiscalDocument> {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentTemplate.class);
    private long lastModified;
    /**
     * Parsed template tree, replaced by each generate call; printDocument iterates its sections,
     * so it must be set before printing.
     */
    Document documentTemplate;
    /**
     * Used both as the print target and as the source of the characters-per-row limit for each
     * font.
     */
    FiscalPrinterPlugin plugin;
    /**
     * Document currently being printed; printDocument sets it first and resets it to null once the
     * plugin has printed, and processTextSection reads its map.
     */
    T fiscalDocument;

    /**
     * Section handler that yields null, which printDocument turns into an empty section.
     */
    final BiFunction<Section, T, List<FontLine>> nullProcessor = (s, d) -> null;

    /**
     * Печать документа. Для генерации списка строк печати каждой секции шаблона
     * используется метод DocumentTemplate#processSection(Section section, T document).
     * Если для секции отсутствует обработчик, то выдаётся предупреждение и секция пропускается.
     *
     * @param document Фискальный документ для печати.
     * @throws ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException
     */
    public void printDocument(T document) throws FiscalPrinterException {
        // Everything, including the plugin call, runs inside this try so any non-printer exception
        // reaches the caller wrapped as a FiscalPrinterException.
        try {
            setFiscalDocument(document);
            List<DocumentSection> formedDoc = new ArrayList<>();
            for (Section section : documentTemplate.getSection()) {
                try {
                    // Null entries in the parsed section list are skipped without a log line.
                    if (section != null) {
                        // A failure here affects only this section: the catches below log it and
                        // the loop goes on, so the printed document simply lacks that section.
                        List<FontLine> content = processSection(section, document);
                        LOG.info("===== {} start =====", section.getId());
                        if (content == null) {
                            // A null result still adds the section to the output, but with no
                            // lines, so section ids stay in template order.
                            content = Collections.emptyList();
                        } else {
                            for (FontLine line : content) {
                                LOG.info("{}||{}", line.getContent(), line.getFont());
                            }
                        }
                        LOG.info("===== {} end =====", section.getId());
                        formedDoc.add(new DocumentSection(section.getId(), content));
                    }
                } catch (NoSuchMethodException e) {
                    LOG.warn("No handler for <section id='{}'/>", section.getId());
                } catch (Exception e) {
                    LOG.error("Error on processing <section id='{}'/>", section.getId(), e);
                }
            }
            // Called only after every section has been built, so the plugin receives the whole
            // document at once.
            printByPlugin(document, formedDoc);
            setFiscalDocument(null);
        } catch (FiscalPrinterException e) {
            // Printer exceptions pass through unchanged so their message and type are kept; only
            // other exceptions get wrapped.
            throw e;
        } catch (Exception e) {
            throw new FiscalPrinterException(e.getMessage(), e);
        }
    }

    /**
     * Ordinary documents go to the plugin with their section structure. A TemplatedServiceDocument
     * is flattened into a SimpleServiceDocument instead: cashier, a blank row, every line of every
     * section in order, another blank row, then the barcode if there is one.
     */
    protected void printByPlugin(T document, List<DocumentSection> formedDoc) throws FiscalPrinterException {
        if (!(document instanceof TemplatedServiceDocument)) {
            plugin.printDocument(formedDoc, document);
        } else {
            TemplatedServiceDocument templatedDocument = (TemplatedServiceDocument) document;
            SimpleServiceDocument ssd = new SimpleServiceDocument();
            ssd.updateDoc(templatedDocument.getCashier());
            ssd.addText(" ");
            for (DocumentSection documentSection : formedDoc) {
                List<FontLine> content = documentSection.getContent();
                for (FontLine fontLine : content) {
                    ssd.getRows().add(new Text(fontLine));
                }
            }
            ssd.addText(" ");
            if (templatedDocument.getBarcode() != null) {
                ssd.getRows().add(templatedDocument.getBarcode());
            }
            plugin.printServiceDocument(ssd);

        }

    }
    /**
     * Генерация списка строк для документа. Для типизированного чека соответствующие 
     * методы класса реализуют логику получения строк документа.
     */
    public abstract List<FontLine> processSection(Section section, T document) throws NoSuchMethodException;

    /**
     * Parses the template at the given URL into documentTemplate using the JAXB context of the
     * parser package; a null URL is rejected before any JAXB work, and parse errors surface as
     * JAXBException.
     */
    void generate(URL xmlTemplate) throws JAXBException, IOException {
        LOG.info("generate(URL xmlTemplate) method gets invoked...");
        
        if (xmlTemplate == null)
            throw new IOException("Source is empty");

        LOG.info("Creating JAXB context...");
        JAXBContext context = JAXBContext.newInstance("ru.vallera.pos.fiscalprinter.templates.parser");

        LOG.info("Creating unmarshaller...");
        Unmarshaller u = context.createUnmarshaller();

        LOG.info("Trying to read data from the array...");
        documentTemplate = (Document) u.unmarshal(xmlTemplate);
        LOG.info("Unmarshalling was complete successfully!");
    }

    /**
     * Same as the URL overload, but a file whose length is 0 is also rejected; File.length also
     * returns 0 for a file that does not exist.
     */
    void generate(File xmlTemplate) throws JAXBException, IOException {
        LOG.info("generate(File xmlTemplate) method gets invoked...");

        if (xmlTemplate == null || (xmlTemplate.length() == 0))
            throw new IOException("Source is empty");
        
        JAXBContext context = JAXBContext.newInstance("ru.vallera.pos.fiscalprinter.templates.parser");
        LOG.info("Creating unmarshaller..."); 
        Unmarshaller u = context.createUnmarshaller();
                        
        LOG.info("Trying to read data from the array..."); 
        documentTemplate = (Document) u.unmarshal(xmlTemplate);
        LOG.info("Unmarshalling was complete successfully!");
    }

    /**
     * A null list yields no lines. Otherwise the list's condition gates all of its lines at once,
     * and each line may then apply its own condition.
     */
    List<FontLine> processList(AbstractList list, Map<String, Object> dataset) throws FiscalPrinterException {
        if (list == null) {
            return Collections.emptyList();
        }
        List<FontLine> result = new ArrayList<>();
        // An inline condition wins over one given by id; if neither is set, processCondition
        // treats the list as always shown.
        Condition condition = list.getCondition() != null ? list.getCondition() : list.getConditionId();
        if (processCondition(condition, dataset)) {
            result.addAll(processLines(list.getLine(), dataset));
        }

        return result;
    }

    /**
     * Lines flagged multyple may add several FontLines; a single line is left out when its
     * condition fails (null) or when it renders to an empty string.
     */
    List<FontLine> processLines(List<Line> lines, Map<String, Object> dataset) throws FiscalPrinterException {
        List<FontLine> result = new ArrayList<>();
        for (Line line : lines) {
            if (line.isMultyple() != null && line.isMultyple()) {
                List<FontLine> pre = processMultiplyLine(line, dataset);
                if (pre != null && !pre.isEmpty()) {
                    result.addAll(pre);
                }
            } else {
                FontLine lineResult = processLine(line, dataset);
                if (lineResult != null && !lineResult.getContent().isEmpty()) {
                    result.add(lineResult);
                }
            }
        }
        return result;
    }

    /**
     * Cells before the first clip cell are rendered into start and cells after it into end. The
     * clip cell is rendered last and gets whatever row width is left. For example, with a
     * 32-character row, 10 characters in start and 8 in end, the clip cell is fitted to 14.
     * Returns null when the condition fails.
     */
    private FontLine processLine(Line line, Map<String, Object> dataset) throws FiscalPrinterException {
        Condition condition = line.getCondition() != null ? line.getCondition() : line.getConditionId();
        if (processCondition(condition, dataset)) {
            StringBuilder start = new StringBuilder();
            StringBuilder clip = new StringBuilder();
            StringBuilder end = new StringBuilder();
            LineCell clipCell = null;
            Font font = processFont(line.getFont());
            for (LineCell cell : line.getTextOrElementOrFunction()) {
                // Only the first clip cell is special; any later cell marked clip is rendered as
                // an ordinary cell into end.
                if (cell.isClip() != null && cell.isClip() && clipCell == null) {
                    clipCell = cell;
                } else if (clipCell == null) {
                    processLineCell(cell, dataset, start, font);
                } else {
                    processLineCell(cell, dataset, end, font);
                }
            }
            if (clipCell != null) {
                // Deferred until now because its width depends on the final lengths of both start
                // and end.
                processLineCell(clipCell, getMaxClipCellLength(line, start, end), dataset, clip, font);
            }
            // The pieces are joined in template order, start, clip, end, before line-level
            // alignment is applied to the whole string.
            String result = processAlignLine(line, start.append(clip).append(end).toString());
            return new FontLine(result, processFont(line.getFont()));
        }

        return null;
    }

    /**
     * Lays out the first row like processLine, but keeps each cell's overflow text. The overflow
     * goes into a new Line of plain text cells with the same cell order, alignment, prefix and
     * width. If any overflow is left, processMultiplyLineRec prints continuation rows until every
     * cell is exhausted. Returns null when the condition fails.
     */
    private List<FontLine> processMultiplyLine(Line line, Map<String, Object> dataset) throws FiscalPrinterException {
        Condition condition = line.getCondition() != null ? line.getCondition() : line.getConditionId();
        if (processCondition(condition, dataset)) {

            List<FontLine> result = new ArrayList<>();

            Line newLine = new Line();
            newLine.setFont(line.getFont());
            newLine.setAlign(line.getAlign());
            
            String rest;
            int clipCellIndex = -1;
            boolean isNextEmpty = true;
            StringBuilder start = new StringBuilder();
            StringBuilder clip = new StringBuilder();
            StringBuilder end = new StringBuilder();
            LineCell clipCell = null;
            Font font = processFont(line.getFont());
            for (LineCell cell : line.getTextOrElementOrFunction()) {
                if (cell.isClip() != null && cell.isClip() && clipCell == null) {
                    clipCell = cell;
                    // Placeholder that holds the clip cell's position in the continuation line
                    // until its width is known below.
                    newLine.getTextOrElementOrFunction().add(new ru.vallera.pos.fiscalprinter.templates.parser.Text());
                    clipCellIndex = newLine.getTextOrElementOrFunction().size() - 1;
                } else {
                    // Each cell appends its fitted text to the buffer and returns the part that
                    // did not fit, or an empty string.
                    rest = clipCell == null ? processLineCell(cell, dataset, start, font)
                            : processLineCell(cell, dataset, end, font);
                    newLine.getTextOrElementOrFunction().add(getCell(cell, rest));
                    if (!rest.isEmpty()) {
                        isNextEmpty = false;
                    }
                }
            }

            if (clipCell != null) {
                int maxCellLength = getMaxClipCellLength(line, start, end);
                rest = processLineCell(clipCell, maxCellLength, dataset, clip, font);
                // The clip cell's continuation gets the width just computed, so its column stays
                // the same width on later rows.
                newLine.getTextOrElementOrFunction().set(clipCellIndex, getCell(clipCell, rest, maxCellLength));
                if (!rest.isEmpty()) {
                    isNextEmpty = false;
                }
            }

            String resultStr = processAlignLine(line, start.append(clip).append(end).toString());
            FontLine fontLine = new FontLine(resultStr, processFont(line.getFont()));
            result.add(fontLine);

            // Continuation rows are produced only when at least one cell, clip cell included, had
            // text left over.
            if (!isNextEmpty) {
                processMultiplyLineRec(newLine, result);
            }

            return result;
        }
        return null;
    }

    /**
     * Without a line-level align the content is returned untouched, neither trimmed nor padded.
     * Otherwise it is trimmed and padded with spaces to the full row width for the line's font.
     * LEFT and any other value fall to the default branch.
     */
    private String processAlignLine(Line line, String content) throws FiscalPrinterException {
        Aligns align = line.getAlign();
        if (align == null) {
            return content;
        }
        switch (align) {
            case RIGHT:
                return StringAlignFormatter.alignRight(content.trim(), " ", getMaxLength(processFont(line.getFont())));
            case CENTER:
                return StringAlignFormatter.alignCenter(content.trim(), " ", getMaxLength(processFont(line.getFont())));
            default:
                return StringAlignFormatter.alignLeft(content.trim(), " ", getMaxLength(processFont(line.getFont())));
        }
    }

    /**
     * Row width minus what the non-clip cells used, floored at 0. For example, 40 - (30 + 15)
     * gives 0, and processLineCell then treats 0 as "fit to remaining space", which for the empty
     * clip buffer means the value's own length up to the full row.
     */
    private int getMaxClipCellLength(Line line, StringBuilder start, StringBuilder end) throws FiscalPrinterException {
        return Math.max(getMaxLength(processFont(line.getFont())) - (start.length() + end.length()), 0);
    }

    /**
     * Renders one continuation row from the text cells carried over by the previous row, building
     * the next carried line as it goes. It recurses while any cell still has leftover text. Each
     * cell's prefix filler is copied along, so it is prepended again on every continuation row.
     */
    private void processMultiplyLineRec(Line line, List<FontLine> result) throws FiscalPrinterException {
        Line newLine = new Line();
        newLine.setAlign(line.getAlign());
        newLine.setFont(line.getFont());
        List<LineCell> lineCellsList = newLine.getTextOrElementOrFunction();
        String rest;

        boolean isNextEmpty = true;

        StringBuilder buf = new StringBuilder();
        Font font = processFont(line.getFont());
        for (LineCell cell : line.getTextOrElementOrFunction()) {
            // A null dataset works here because every carried cell is a Text cell, whose value
            // needs no lookup.
            rest = processLineCell(cell, null, buf, font);
            lineCellsList.add(getCell(cell, rest));
            if (!rest.isEmpty()) {
                isNextEmpty = false;
            }
        }
        result.add(new FontLine(processAlignLine(line, buf.toString()), processFont(line.getFont())));
        if (!isNextEmpty) {
            processMultiplyLineRec(newLine, result);
        }
    }

    /**
     * Wraps leftover text in a new Text cell that copies the source cell's align, prefix,
     * multyple, width and trim, but always pads with spaces.
     */
    private LineCell getCell(LineCell cell, String value) {
        ru.vallera.pos.fiscalprinter.templates.parser.Text newTextCell = new ru.vallera.pos.fiscalprinter.templates.parser.Text();
        newTextCell.setValue(value);
        newTextCell.setAlign(cell.getAlign());
        newTextCell.setFiller(Fillers.SPACE);
        newTextCell.setPrefix(cell.getPrefix());
        newTextCell.setMultyple(cell.isMultyple());
        newTextCell.setWidth(cell.getWidth());
        newTextCell.setTrim(cell.getTrim());
        return newTextCell;
    }

    private LineCell getCell(LineCell cell, String value, int width) {
        LineCell newCell = getCell(cell, value);
        newCell.setWidth(new BigDecimal(width));
        return newCell;
    }

    /**
     * A missing width is passed as 0, which processLineCell reads as "use the space left in the
     * row".
     */
    private String processLineCell(LineCell cell, Map<String, Object> dataset, StringBuilder buf, Font font) {
        return processLineCell(cell, cell.getWidth() == null ? 0 : cell.getWidth().intValue(), dataset, buf, font);
    }

    /**
     * Builds the cell's text (prefix plus value), splits off overflow when the cell has a multyple
     * setting, and appends the aligned, padded text to buf. Returns the overflow, trimmed, or an
     * empty string.
     */
    private String processLineCell(LineCell cell, int maxCellLength, Map<String, Object> dataset, StringBuilder buf, Font font) {
        String value = getCellValue(cell, dataset);

        String rest = "";

        // With width 0 or trim set, the width becomes the room left in buf's row, shrunk to the
        // value's length when the value is not empty. For example, with a 32-character row and 12
        // characters already in buf, "ABC" gets width 3 and an empty value gets 20. Trim thus
        // overrides a declared width.
        if (maxCellLength == 0 || cell.getTrim()) {
            try {
                maxCellLength = getMaxLength(font) - buf.length();
                if (value.length() > 0) {
                    maxCellLength = Math.min(value.length(), maxCellLength);
                }
            }catch (FiscalPrinterException  e){
                // If the row width cannot be read, the error is logged and the cell keeps its
                // previous width, 0 or the declared one.
                LOG.error("",e);
            }
        }

        // Splitting runs whenever the multyple attribute is present, whether true or false.
        if (cell.isMultyple() != null) {
            int width = cell.getWidth() == null ? maxCellLength : cell.getWidth().intValue();
            // The split point uses the declared width, or maxCellLength when none is declared or
            // it is 0, capped at maxCellLength. For example, declared 20 with 14 available splits
            // at 14.
            int index = getSubStringIndex(value, Math.min(width == 0 ? maxCellLength : width, maxCellLength));
            if (index != -1) {
                rest = value.substring(index).trim();
                value = value.substring(0, index);
            }
        }

        if (cell.getAlign() != null) {
            if (cell.getAlign() == Aligns.RIGHT) {
                buf.append(StringAlignFormatter.alignRight(value, getFiller(cell.getFiller()), maxCellLength));
            } else if (cell.getAlign() == Aligns.CENTER) {
                buf.append(StringAlignFormatter.alignCenter(value, getFiller(cell.getFiller()), maxCellLength));
            } else if (cell.getAlign() == Aligns.LEFT) {
                buf.append(StringAlignFormatter.alignLeft(value, getFiller(cell.getFiller()), maxCellLength));
            }
        } else {
            buf.append(StringAlignFormatter.alignLeft(value, getFiller(cell.getFiller()), maxCellLength));
        }

        return rest;
    }

    /**
     * Returns -1 when the value fits. Otherwise it breaks just after the last space at or before
     * the limit, or hard-cuts at the limit. For example, "HELLO WORLD" with limit 8 finds the
     * space at 5 and returns 6. A space at index 0 or exactly at the limit is not used: "ABCDEFGH
     * IJ" with limit 8 cuts at 8.
     */
    private int getSubStringIndex(String value, int maxCellLength) {
        if (value.length() <= maxCellLength) {
            return -1;
        }
        int lastSpaceIndex = value.lastIndexOf(' ', maxCellLength);
        if (lastSpaceIndex != -1 && lastSpaceIndex != 0 && lastSpaceIndex < maxCellLength) {
            return lastSpaceIndex + 1;
        } else {
            return maxCellLength;
        }
    }

    /**
     * The prefix is a single filler character or nothing. Cells that are not Text, Element or
     * Function contribute only the prefix.
     */
    private String getCellValue(LineCell cell, Map<String, Object> dataset) {
        StringBuilder result = new StringBuilder(getPrefix(cell.getPrefix()));
        if (cell instanceof ru.vallera.pos.fiscalprinter.templates.parser.Text) {
            result.append(((ru.vallera.pos.fiscalprinter.templates.parser.Text) cell).getValue());
        } else if (cell instanceof Element) {
            result.append(processElement((Element) cell, dataset));
        } else if (cell instanceof Function) {
            result.append(processFunction((Function) cell, dataset));
        }
        return result.toString();
    }

    /**
     * Looks up the lower-cased element name. A LongExtended is formatted as a decimal after the
     * element's precision, leading-zero length and thousands flag are set on the object held in
     * the map, so later readers of that entry see those settings. A missing value falls back to
     * the element's default text, then to "".
     */
    private String processElement(Element element, Map<String, Object> dataset) {
        Object value = dataset.get(element.getValue().toLowerCase());
        if (value instanceof LongExtended) {
            LongExtended longExtended = (LongExtended) value;

            if (element.getPrecision() != null) {
                longExtended.setPrecision(element.getPrecision());
            }

            if (element.getLeadingzero() != null) {
                longExtended.setLength(element.getLeadingzero().intValue());
            }

            longExtended.setFormatThousand(element.getFormatthousand());

            return longExtended.toDoubleString();
        }

        return value == null ? (element.getDefaultText() == null ? "" : element.getDefaultText()) : value.toString();
    }

    /**
     * A null prefix means no prefix at all, unlike getFiller, which turns null into a space.
     */
    private String getPrefix(Fillers prefix) {
        return prefix == null ? "" : getFiller(prefix);
    }

    /**
     * Maps a filler setting to its one-character pad; null and unlisted values give a space.
     */
    private String getFiller(Fillers filler) {
        if (filler == null) {
            return " ";
        }
        switch (filler) {
            case STAR:
                return "*";
            case EQUALSIGN:
                return "=";
            case DASH:
                return "-";
            case POINT:
                return ".";
            case X:
                return "X";
            default:
                return " ";
        }
    }

    /**
     * Numeric value of a dataset entry: 0 when it is missing or not numeric. A LongExtended takes
     * the element's precision and useRound. Other Numbers go through double, so they carry double
     * precision only.
     */
    private BigDecimal getElementDoubleValue(Element element, Map<String, Object> dataset, boolean useRound) {
        Object value = dataset.get(element.getValue().toLowerCase());
        if (value == null) {
            return BigDecimal.valueOf(0);
        }

        if (value instanceof LongExtended) {

            if (element.getPrecision() != null) {
                ((LongExtended) value).setPrecision(element.getPrecision());
            }
            return ((LongExtended) value).getBigDecimal(useRound);
        }

        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }

        return BigDecimal.valueOf(0);
    }

    /**
     * Expects a precision. With no operation it prints zero at that precision; otherwise it rounds
     * the result HALF_EVEN, so 2.345 at precision 2 becomes 2.34.
     */
    protected String processFunction(Function function, Map<String, Object> dataset) {
        if (function.getOperation() == null) {
            return new LongExtended(0.0, function.getPrecision().intValue()).toDoubleString();
        } else {
            return processOperation(function.getOperation(), dataset).setScale(function.getPrecision().intValue(), RoundingMode.HALF_EVEN).toString();
        }
    }

    /**
     * Gives 0 unless there is an operator and at least one operand; only the first two operands
     * are read and any others are ignored.
     */
    private BigDecimal processOperation(Operation operation, Map<String, Object> dataset) {
        if (operation.getKey() != null && !operation.getVarArithmetic().isEmpty()) {
            VarArithmetic firstVar;
            VarArithmetic secondVar;

            Iterator<VarArithmetic> it = operation.getVarArithmetic().iterator();
            firstVar = it.hasNext() ? it.next() : null;
            secondVar = it.hasNext() ? it.next() : null;

            return processArithmeticOperation(operation.getKey(), firstVar, secondVar, dataset);
        }
        return BigDecimal.valueOf(0);
    }

    /**
     * Operands are read without rounding. Division by zero yields 0. Division keeps the dividend's
     * scale, rounded HALF_EVEN: 10 / 3 gives 3, while a dividend of 10.0 gives 3.3.
     */
    private BigDecimal processArithmeticOperation(ArithmeticOperations operation, VarArithmetic var1, VarArithmetic var2, Map<String, Object> dataset) {
        BigDecimal value1 = processNumeralVar(var1, dataset, false);
        BigDecimal value2 = processNumeralVar(var2, dataset, false);
        switch (operation) {
            case PLUS:
                return value1.add(value2);
            case MINUS:
                return value1.subtract(value2);
            case MULTIPLY:
                return value1.multiply(value2);
            case DIVIDE:
                return value2.compareTo(BigDecimal.valueOf(0)) == 0 ? BigDecimal.valueOf(0) : value1.divide(value2, RoundingMode.HALF_EVEN);
            default:
                return BigDecimal.valueOf(0);
        }
    }

    /**
     * Tries element, then literal numeral, then nested operation; a var with none of these counts
     * as 0.
     */
    private BigDecimal processNumeralVar(VarArithmetic var, Map<String, Object> dataset, boolean useRound) {
        if (var.getElement() != null) {
            return getElementDoubleValue(var.getElement(), dataset, useRound);
        } else if (var.getNumeral() != null) {
            return var.getNumeral().getValue();
        } else if (var.getOperation() != null) {
            return processOperation(var.getOperation(), dataset);
        } else {
            return BigDecimal.valueOf(0);
        }
    }

    /**
     * A missing condition, or one without an operand, always passes.
     */
    private boolean processCondition(Condition condition, Map<String, Object> dataset) {
        return (condition == null) || condition.getOperand() == null || processOperand(condition.getOperand(), dataset);
    }

    /**
     * True only when the lower-cased key maps to Boolean.TRUE; a missing or non-Boolean value
     * counts as false.
     */
    private boolean processLogicalElement(Element element, Map<String, Object> dataset) {
        Object value = dataset.get(element.getValue().toLowerCase());
        return value instanceof Boolean && (Boolean) value;
    }

    private boolean processLogicalElement(LogicalElement element, Map<String, Object> dataset) {
        Object value = dataset.get(element.getValue().toLowerCase());
        return value instanceof Boolean && (Boolean) value;
    }

    /**
     * Needs an operator and at least two operands, otherwise it passes; operands beyond two are
     * ignored. AND and OR are always evaluated as booleans. EQUAL and NOT_EQUAL compare booleans
     * only when both sides are boolean, otherwise numbers. LESS, MORE and the other comparisons
     * are always numeric.
     */
    private boolean processOperand(Operand operand, Map<String, Object> dataset) {
        if (operand.getKey() != null && !operand.getVarLogical().isEmpty()) {
            VarLogical var1 = null;
            VarLogical var2 = null;

            Iterator<VarLogical> it = operand.getVarLogical().iterator();
            if (it.hasNext()) {
                var1 = it.next();
            }
            if (it.hasNext()) {
                var2 = it.next();
            }

            if (var1 == null || var2 == null) {
                return true;
            } else {
                if (operand.getKey() == LogicalOperations.AND || operand.getKey() == LogicalOperations.OR
                        || ((operand.getKey() == LogicalOperations.EQUAL || operand.getKey() == LogicalOperations.NOT_EQUAL)
                        && isVarHasBooleanResult(var1, dataset) && isVarHasBooleanResult(var2, dataset))) {
                    return processLogicalOperationWithBool(operand.getKey(), var1, var2, dataset);
                } else {
                    return processLogicalOperationWithNum(operand.getKey(), var1, var2, dataset);
                }
            }
        } else {
            return true;
        }
    }

    /**
     * A var with a logical element, nested operand or boolean literal counts as boolean. A plain
     * element counts only if its map value is currently a Boolean, and a numeral-only var never
     * does.
     */
    private boolean isVarHasBooleanResult(VarLogical var, Map<String, Object> dataset) {
        if (var.getLogicalElement() == null && var.getOperand() == null && var.getBoolean() == null) {
            
            if (var.getElement() == null || var.getElement().getValue() == null) {
                return false;
            }

            Object value = dataset.get(var.getElement().getValue().toLowerCase());
            return value instanceof Boolean;
        }
        return true;
    }

    /**
     * Both sides are already evaluated before the switch, so the non-short-circuit & and | have no
     * extra side effects.
     */
    private boolean processLogicalOperationWithBool(LogicalOperations operation, VarLogical var1, VarLogical var2, Map<String, Object> dataset) {
        boolean value1 = processBooleanVar(var1, dataset);
        boolean value2 = processBooleanVar(var2, dataset);
        switch (operation) {
            case AND:
                return value1 & value2;
            case OR:
                return value1 | value2;
            case EQUAL:
                return value1 == value2;
            case NOT_EQUAL:
                return value1 != value2;
            default:
                return false;
        }
    }

    /**
     * Operands are read with rounding. compareTo ignores scale, so 1.0 equals 1.00. NOT_LESS means
     * greater-or-equal and NOT_MORE means less-or-equal.
     */
    boolean processLogicalOperationWithNum(LogicalOperations operation, VarLogical var1, VarLogical var2, Map<String, Object> dataset) {
        BigDecimal value1 = processNumeralVar(var1, dataset, true);
        BigDecimal value2 = processNumeralVar(var2, dataset, true);

        switch (operation) {
            case EQUAL:
                return value1.compareTo(value2) == 0;

            case NOT_EQUAL:
                return value1.compareTo(value2) != 0;

            case LESS:
                return value1.compareTo(value2) < 0;

            case MORE:
                return value1.compareTo(value2) > 0;

            case NOT_LESS:
                return value1.compareTo(value2) > -1;

            case NOT_MORE:
                return value1.compareTo(value2) < 1;

            default:
                return false;
        }
    }

    /**
     * Checked in order: element, logical element, nested operand (recursively), boolean literal. A
     * numeral or an empty var gives false.
     */
    private boolean processBooleanVar(VarLogical var, Map<String, Object> dataset) {
        if (var.getElement() != null) {
            return processLogicalElement(var.getElement(), dataset);
        } else if (var.getLogicalElement() != null) {
            return processLogicalElement(var.getLogicalElement(), dataset);
        } else if (var.getOperand() != null) {
            return processOperand(var.getOperand(), dataset);
        } else if (var.getBoolean() != null) {
            return var.getBoolean().isValue();
        } else {
            return false;
        }
    }

    /**
     * A nested operand or logical element yields 0 here, since only element, numeral and boolean
     * literal are read; true maps to 1.
     */
    private BigDecimal processNumeralVar(VarLogical var, Map<String, Object> dataset, boolean useRound) {
        if (var.getElement() != null) {
            return getElementDoubleValue(var.getElement(), dataset, useRound);
        } else if (var.getNumeral() != null) {
            return var.getNumeral().getValue();
        } else if (var.getBoolean() != null) {
            return var.getBoolean().isValue() ? BigDecimal.valueOf(1) : BigDecimal.valueOf(0);
        } else {
            return BigDecimal.valueOf(0);
        }
    }

    /**
     * Converts the template's font enum to the printer's; a null font or an unlisted value means
     * NORMAL.
     */
    private Font processFont(ru.vallera.pos.fiscalprinter.templates.parser.Font font) {
        if (font == null) {
            return Font.NORMAL;
        }

        switch (font) {
            case SMALL:
                return Font.SMALL;
            case DOUBLEHEIGHT:
                return Font.DOUBLEHEIGHT;
            case DOUBLEWIDTH:
                return Font.DOUBLEWIDTH;
            case DOUBLE:
                return Font.DOUBLE;
            case UNDERLINE:
                return Font.UNDERLINE;
            case DEFAULT:
                return Font.DEFAULT;
            default:
                return Font.NORMAL;
        }
    }

    public FiscalPrinterPlugin getPlugin() {
        return plugin;
    }
    /**
     * A plugin that reports 0 characters per row cannot lay out templates, so the error is raised
     * here for every width lookup.
     */
    private int getMaxLength(Font font) throws FiscalPrinterException {
        int result = plugin.getMaxCharRow(font);
        
        if (result == 0)
            throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT_TEMPLATES"));
        
        return result;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    private void setFiscalDocument(T fiscalDocument) {
        this.fiscalDocument = fiscalDocument;
    }

    public void setPlugin(FiscalPrinterPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Base values for processTextSection: a new empty HashMap. An override must also return a
     * mutable map, because document values are added into it.
     */
    protected Map<String, Object> getDocumentValuesMap() throws FiscalPrinterException {
        return new HashMap<>();
    }
    
    /**
     * Reads fiscalDocument, so it works only while printDocument is running. The list block's
     * lines come before the section's own lines.
     */
    public List<FontLine> processTextSection(Section section) throws FiscalPrinterException {
        List<FontLine> result = new ArrayList<>();
        Map<String, Object> valuesMap = getDocumentValuesMap();
        // Document entries replace same-named base entries. Keys must be lower-case to match,
        // since all template lookups lower-case the element name.
        valuesMap.putAll(this.fiscalDocument.getMap());
        result.addAll(processList(section.getList(), valuesMap));
        result.addAll(processLines(section.getLine(), valuesMap));
        return result;
    }
}
