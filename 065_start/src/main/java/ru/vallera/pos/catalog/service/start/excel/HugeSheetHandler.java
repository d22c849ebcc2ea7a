/*
 * Receives the rows and cells of one sheet from the Apache POI streaming XSSF reader. It turns
 * each data row into a catalog product queued on an ImportProductsBatch. Row 0 is the header: each
 * cell text is matched against the ExcelField aliases to learn which column holds which field.
 * Later rows are collected cell by cell into a column map, and endRow hands each one to parseGood.
 * parseGood builds a GoodsParsed, with a group record when a department is named, and updates the
 * import counters. The batch runs after every 5000 queued products, and finalization must be
 * called once after the sheet to run the rest and get the counters.
 */
package ru.vallera.pos.catalog.service.start.excel;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.service.start.ImportProductsBatch;
import ru.vallera.pos.catalog.service.start.StartCatalogServiceImpl;
import ru.vallera.pos.catalog.service.start.atolparser.types.GoodsParsed;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.datastruct.documents.MeasureType;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.excel.ExcelImportResult;
import ru.cynelin.start.catalog.DataSource;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.utils.concurrent.ThreadUtils;

/**
 * Потоковый обработчик листа excel файла: разбирает строки в товары
 * и пакетами импортирует их в каталог товаров
 */
public class HugeSheetHandler implements XSSFSheetXMLHandler.SheetContentsHandler {
    private static final Logger log = LoggerFactory.getLogger(HugeSheetHandler.class);
    /**
     * Constant to specify batch size for excel files
     */
    private static final int EXCEL_PACK_SIZE = 5000;
    private final ExcelImportResult result;
    private final ImportProductsBatch importProductsBatch;
    /**
     * Header column index for each recognised field, filled only while reading row 0; fields
     * absent from the header have no entry.
     */
    private final Map<ExcelField, Integer> fieldReferences = new EnumMap<>(ExcelField.class);
    /**
     * Read once at construction from the CheckService bean, and false when no such bean is
     * registered.
     */
    private final Boolean needToSwitchTax22;
    
    /**
     * Formatted cell text by column index for the current data row. It is first created at the end
     * of the header row.
     */
    private Map<Integer, String> row;
    private boolean firstCellOfRow;
    /**
     * Zero-based index of the row being read, taken from startRow.
     */
    private int currentRow = -1;
    private int currentCol = -1;
    /**
     * Counts products queued on the batch; lastProcessedIteration holds its value at the last
     * batch execution, so finalization knows what is still pending.
     */
    private int iteration;
    private int lastProcessedIteration;

    /**
     * A null batch is accepted: rows are still parsed and counted, but nothing is queued or
     * executed.
     */
    public HugeSheetHandler(ImportProductsBatch importBatch) {
        result = new ExcelImportResult();
        importProductsBatch = importBatch;
        needToSwitchTax22 = VikiBundleManager.getBeanOptional(CheckService.class)
                .map(StartCatalogServiceImpl::needToSwitchTax22).orElse(false);
    }

    @Override
    public void startRow(int rowNum) {
        firstCellOfRow = true;
        currentRow = rowNum;
        // Reset so that a cell without a reference is placed using only positions seen in this
        // row.
        currentCol = -1;
    }

    @Override
    public void endRow(int rowNum) {
        // Row 0 is the header. If any required field is missing from it, the RuntimeException
        // stops the whole sheet before any product is parsed.
        if (currentRow > 0) {
            parseGood();
        } else if (!ExcelField.validateRequired(fieldReferences.keySet())) {
            throw new RuntimeException("Invalid header");
        }

        // A fresh map per row, so values from the previous row never leak into a row that leaves
        // those columns empty.
        row = new HashMap<>();
    }

    @Override
    public void cell(String cellReference, String formattedValue, XSSFComment comment) {
        if (cellReference == null) {
        	// A missing reference is rebuilt from the current row and the last column seen.
        	cellReference =  new CellAddress(currentRow, currentCol).formatAsString();
        }

        // Zero-based column index, e.g. "C5" gives 2.
        currentCol = new CellReference(cellReference).getCol();
        if (currentRow == 0) {
            // первая строка - заголовок, запоминаем номера колонок для известных полей
            final String cellText = StringUtils.normalizeSpace(StringUtils.join(
                    StringUtils.splitByWholeSeparator(formattedValue, "\n"),
                    " "
            ));
            // Matching is case-insensitive against every alias of each field. If two header cells
            // match the same field, the later column overwrites the earlier one.
            Stream.of(ExcelField.values())
                    .filter(f -> Stream.of(f.getFields()).anyMatch(s -> s.equalsIgnoreCase(cellText)))
                    .findAny()
                    .ifPresent(field -> {
                        Integer integer = fieldReferences.put(field, currentCol);
                    });
        } else {
            row.put(currentCol, formattedValue);
        }

        if (firstCellOfRow) {
            firstCellOfRow = false;
        }
    }

    /**
     * Each lookup passes fieldReferences.get(field) to row.get. For a field missing from the
     * header that key is null, and HashMap returns null for it, so the parser falls back to its
     * default.
     */
    private void parseGood() {
        final GoodsParsed goods = new GoodsParsed();
        goods.setSource(DataSource.EXCEL);

        boolean isWeight = ExcelImportParsers.getBooleanData(
                row.get(fieldReferences.get(ExcelField.IS_WEIGHT)), false);
        boolean isAlcohol = ExcelImportParsers.getBooleanData(
                row.get(fieldReferences.get(ExcelField.IS_ALCOHOL)), false);
        boolean isTobacco = ExcelImportParsers.getBooleanData(
                row.get(fieldReferences.get(ExcelField.IS_TOBACCO)), false);
        // The flags are checked in order (weight, then alcohol, then tobacco), and the first true
        // one wins; the result is only the fallback for the TYPE column.
        ProductType type = isWeight ? ProductType.SCALABLE : isAlcohol ? ProductType.ALCOHOL :
                isTobacco ? ProductType.TOBACCO : ProductType.COUNTABLE;

        goods.setType(ProductType.of(ExcelImportParsers.getIntegerData(
                row.get(fieldReferences.get(ExcelField.TYPE)), 0, type.getIndex())));
        goods.setName(ExcelImportParsers.getNormalizeStringData(
                row.get(fieldReferences.get(ExcelField.NAME)), null));
        goods.setCode(
                ExcelImportParsers.getStringData(row.get(fieldReferences.get(ExcelField.CODE)), null)
        );
        goods.setBarcodes(
                ExcelImportParsers.getSetOfStrings(row.get(fieldReferences.get(ExcelField.BARCODE)), ",")
        );
        goods.setArticles(
                ExcelImportParsers.getSetOfStrings(row.get(fieldReferences.get(ExcelField.ARTICLE)), ",")
        );

        // The code is chosen in this order: the code column, then the first article, then the
        // first barcode as returned by the set's iterator, then a hash of the name. A row with
        // none of these counts as processed and failed and is not queued.
        if (goods.getCode() == null) {
            if (!goods.getArticles().isEmpty()) {
                goods.setCode(goods.getArticles().iterator().next());
            } else if (!goods.getBarcodes().isEmpty()) {
                goods.setCode(goods.getBarcodes().iterator().next());
            } else if (goods.getName() == null) {
                result.incProcessed();
                result.incFailed();
                return;
            } else {
                // The same name always yields the same 30-character code, taken from the
                // 32-character MD5 hex digest.
                goods.setCode(DigestUtils.md5Hex(goods.getName()).substring(0, 30));
            }
        }

        goods.setPrice(ExcelImportParsers.getLongData(
                row.get(fieldReferences.get(ExcelField.PRICE)), 2, 0L));
        goods.setMinPrice(ExcelImportParsers.getLongData(
                row.get(fieldReferences.get(ExcelField.MIN_PRICE)), 2, null));
        // Uses the type after the TYPE column is applied: 0.001 for scalable goods and 1 for all
        // others when no precision is given.
        goods.setPrecision(
                ExcelImportParsers.getDoubleData(
                        row.get(fieldReferences.get(ExcelField.PRECISION)),
                        goods.getType() == ProductType.SCALABLE ? 0.001 : 1
                )
        );
        // The alcohol content is taken from the VOLUME column, and a missing value becomes zero.
        goods.setAlcContent(
                BigDecimal.valueOf(ExcelImportParsers.getDoubleData(
                        row.get(fieldReferences.get(ExcelField.VOLUME)), 0.0).doubleValue()
                )
        );
        goods.setCapacity(
                BigDecimal.valueOf(ExcelImportParsers.getDoubleData(
                        row.get(fieldReferences.get(ExcelField.CAPACITY)), 0.0).doubleValue()
                )
        );
        goods.setAlcoholTypeCode(
                ExcelImportParsers.getStringData(
                        row.get(fieldReferences.get(ExcelField.ALC_TYPE_CODE)), null
                )
        );
        goods.setAlcoholCodes(
                ExcelImportParsers.getSetOfStrings(row.get(fieldReferences.get(ExcelField.ALC_CODE)), ",")
        );
        // Derived from the flag-based type, not from the TYPE column.
        GoodsAttribute defaultGoodsAttribute = type == ProductType.ALCOHOL || type == ProductType.TOBACCO
                ? GoodsAttribute.EXCISE_PRODUCT : GoodsAttribute.PIECE_PRODUCT;
        // When no alcohol codes are listed, a 22-character code starting with ALC contributes its
        // remaining 19 characters as one alcohol code.
        if (goods.getAlcoholCodes().isEmpty() && (StringUtils.length(goods.getCode()) == 22)
                && StringUtils.startsWith(goods.getCode(), "ALC")) {
            goods.getAlcoholCodes().add(StringUtils.substring(goods.getCode(), "ALC".length()));
        }

        Tax tax = Tax.getByRate(ExcelImportParsers.getStringData(
                row.get(fieldReferences.get(ExcelField.NDS)), Tax.DEFAULT.getStringRate()));
        // The 20 and 22 rates are treated as one choice and normalised to whichever
        // needToSwitchTax22 selects; the calculated variants are handled the same way, and all
        // other rates pass through unchanged.
        switch (tax) {
            case NDS_20:
            case NDS_22:
                goods.setTax(needToSwitchTax22 ? Tax.NDS_22 : Tax.NDS_20);
                break;
            case NDS_20_CALCULATED:
            case NDS_22_CALCULATED:
                goods.setTax(needToSwitchTax22 ? Tax.NDS_22_CALCULATED : Tax.NDS_20_CALCULATED);
                break;
            default:
                goods.setTax(tax);
                break;
        }

        goods.setMeasureCode(ExcelImportParsers.getStringData(
                row.get(fieldReferences.get(ExcelField.MEASURE)), "шт"));

        goods.setOriginCountryCode(
                ExcelImportParsers.getStringData(row.get(fieldReferences.get(ExcelField.ORIGIN_COUNTRY_CODE)), null)
        );
        goods.setCustomEntryNum(
                ExcelImportParsers.getStringData(row.get(fieldReferences.get(ExcelField.CUSTOM_ENTRY_NUM)), null)
        );
        goods.setExciseDuty(
                ExcelImportParsers.getLongData(row.get(fieldReferences.get(ExcelField.EXCISE_DUTY)), 2, null)
        );
        goods.setPartialContent(
                ExcelImportParsers.getIntegerData(row.get(fieldReferences.get(ExcelField.PARTIAL_CONTENT)), 0, null)
        );
        goods.setAdditionalInfo(
                ExcelImportParsers.getStringData(row.get(fieldReferences.get(ExcelField.ADDITIONAL_INFO)), null)
        );

        // Stored as the enum ordinal, not the tag value; an empty cell means the piece-product
        // tag, and the flag-based default goes to ofTag.
        goods.setGoodsAttribute(
                GoodsAttribute.ofTag(ExcelImportParsers.getIntegerData(
                        row.get(fieldReferences.get(ExcelField.GOODS_ATTRIBUTE)),
                        0, GoodsAttribute.PIECE_PRODUCT.getTagValue()
                ), defaultGoodsAttribute).ordinal()
        );

        goods.setMinAge(
                ExcelImportParsers.getIntegerData(row.get(fieldReferences.get(ExcelField.MIN_AGE)), 0, null)
        );

        // Branches on the final type. Alcohol and tobacco are always excise and get a default
        // minimum age when none is given.
        switch (goods.getType()) {
            case ALCOHOL:
                goods.setMarked(ExcelImportParsers.getBooleanData(
                        row.get(fieldReferences.get(ExcelField.MARKED)), false));
                goods.setExcise(true);
                if (goods.getMinAge() == null) {
                    goods.setMinAge(ProductType.ALCOHOL.getDefaultMinAge());
                }

                // A missing capacity reads as zero, and then the item is sold by the liter with
                // 0.001 precision, overriding the earlier precision.
                if (goods.getCapacity().compareTo(BigDecimal.ZERO) == 0) {
                    goods.setMeasureCode(MeasureType.MEASURE_LITER.getFirstCode());
                    goods.setPrecision(0.001);
                }
                break;
            case TOBACCO:
                goods.setMarked(true);
                goods.setExcise(true);
                if (goods.getMinAge() == null) {
                    goods.setMinAge(ProductType.TOBACCO.getDefaultMinAge());
                }
                // далее признак маркировки уточняется так же, как для обуви
            case SHOES:
                goods.setMarked(ExcelImportParsers.getBooleanData(
                        row.get(fieldReferences.get(ExcelField.MARKED)), true));
                break;
            default:
                goods.setMarked(ExcelImportParsers.getBooleanData(
                        row.get(fieldReferences.get(ExcelField.MARKED)), false));
                // For other types, the excise flag follows the goods attribute chosen above.
                goods.setExcise(goods.getGoodsAttribute() == GoodsAttribute.EXCISE_PRODUCT.ordinal());
                break;
        }

        String value = ExcelImportParsers.getStringData(row.get(fieldReferences.get(ExcelField.CRPT_PRODUCT_GROUP)), null);
        // An all-digit value is looked up as a code and anything else by name; an empty cell gives
        // null, which isDigits rejects, so it goes to ofName.
        goods.setCrptProductGroup(NumberUtils.isDigits(value)
                ? CRPTProductGroup.ofCrptCode(Integer.parseInt(value)) : CRPTProductGroup.ofName(value));
        goods.fillCrptGroupCode();

        goods.validate();

        // Deleted rows are still queued, but they are counted as deleted instead of imported, and
        // no group record is made for them.
        if (ExcelImportParsers.getBooleanData(row.get(fieldReferences.get(ExcelField.TO_DELETE)), false)) {
            goods.setDeleted(true);
            result.incDeleted();
        } else {
            String groupName = row.get(fieldReferences.get(ExcelField.DEPART));
            // закрываем глаза на субГруппы с группы "АлкоГруппы"
            if (groupName != null && !StringUtils.endsWithIgnoreCase(groupName, "ALC_GROUP")) {
                groupName = StringUtils.left(groupName, 255);
                // The group code is hashed from the name cut to 255 characters, so every row with
                // the same department gets the same group code. The group is queued ahead of its
                // product.
                final String code = DigestUtils.md5Hex(groupName).substring(0, 30);
                final GoodsParsed parsedGroup = new GoodsParsed();
                goods.setParentGroupCode(code);

                parsedGroup.setGoods(false);
                parsedGroup.setCode(code);
                parsedGroup.setName(groupName);
                parsedGroup.setParentGroupCode(code);

                addToBatch(parsedGroup);
            }

            result.incImported();
        }

        addToBatch(goods);

        result.incProcessed();
        // Every 5000th queued product runs the batch, e.g. at 5000 and 10000; for 12345 products,
        // finalization then runs the last 2345. Group records do not add to this count.
        if (++iteration % EXCEL_PACK_SIZE == 0) {
            lastProcessedIteration = iteration;
            executeBatch();
            log.debug("Pack of {} goods processed", EXCEL_PACK_SIZE);
        }

        // Pauses for 100 ms after every 1000 queued products.
        if (iteration % 1000 == 0) {
            ThreadUtils.sleep(100);
        }
    }

    /**
     * An SQLException is swallowed, so the row still counts as imported.
     */
    private void addToBatch(GoodsParsed goodsParsed) {
        try {
            if (importProductsBatch != null) {
                importProductsBatch.addToBatch(goodsParsed);
            }
        } catch (SQLException e) {
            // TODO: add logging
        }
    }

    private void executeBatch() {
        try {
            if (importProductsBatch != null) {
                importProductsBatch.execute();
            }
        } catch (SQLException e) {
            // TODO: add logging
        }
    }

    @Override
    public void headerFooter(String text, boolean isHeader, String tagName) {
        // headers and footers are ignored
    }

    /**
     * When the product count is an exact multiple of 5000, everything has already run and nothing
     * more is executed here.
     */
    public ExcelImportResult finalization() {
        if (lastProcessedIteration < iteration) {
            executeBatch();
            log.debug("Pack of {} goods processed", iteration - lastProcessedIteration);
        }
        return result;
    }
}
