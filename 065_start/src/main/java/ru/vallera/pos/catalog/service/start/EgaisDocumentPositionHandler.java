/*
 * Turns positions of EGAIS waybills, EDO waybills and EGAIS rests acts into GoodsParsed catalog
 * entries. Each entry that passes validate() is added to the shared ImportProductsBatch. Every
 * entry point loops over its document's positions and then calls execute() once, so a whole
 * document is written as one batch. EGAIS waybill positions are first merged by barcode, and a
 * position whose barcode already belongs to a matching spirits product takes over that product's
 * item code. Positions that fail validation are logged and skipped, and the rest of the document
 * is still processed.
 */
package ru.vallera.pos.catalog.service.start;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.service.start.atolparser.types.GoodsParsed;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.utils.EgaisUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.start.catalog.DataSource;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;

class EgaisDocumentPositionHandler {

    private static final Logger log = LoggerFactory.getLogger(EgaisDocumentPositionHandler.class);

    /**
     * Prefix for the fallback name, followed by the alc code, used when a position has neither a
     * full name nor a short name.
     */
    private static final String ALC_DEFAULT_NAME = "Алкоголь ";
    private final EgaisSettings egaisSettings;
    private final ImportProductsBatch importProductsBatch;
    private final StartCatalogService catalog;
    private final CheckService checkService;

    /**
     * The check service is looked up once here and reused for every EDO tax decision.
     */
    EgaisDocumentPositionHandler(StartCatalogServiceImpl catalog, EgaisSettings egaisSettings, ImportProductsBatch importProductsBatch) {
        this.importProductsBatch = importProductsBatch;
        this.egaisSettings = egaisSettings;
        this.catalog = catalog;
        this.checkService = VikiBundleManager.getBean(CheckService.class);
    }

    void processProduct(EdoWayBill wayBill) throws SQLException {
        // Если для ККТ отсутствует информация о режимах НО, то (как и в случае, когда режим настроен как Default)
        // нужно рассчитывать ставки исходя из Tax позиции, а не заменять принудительно на NDS_NO_TAX
        boolean containsDefaultTaxMode = VikiBundleManager.getBeanOptional(FiscalPrinter.class)
                .map(fp -> fp.getInfo().getTaxModes().contains(TaxMode.DEFAULT))
                .orElse(true);

        for (EdoWayBillPosition position : wayBill.getPositions().values()) {
            processPosition(position, containsDefaultTaxMode);
        }
        // Runs after all positions so that the whole EDO waybill goes out as one batch.
        importProductsBatch.execute();
    }

    void processProduct(EgaisWayBill wayBill) throws SQLException {
        for (EgaisWayBillPosition product : aggregatePositions(wayBill)) {
            processPosition(product);
        }
        importProductsBatch.execute();
        log.debug("Import batch for waybill {} has executed", wayBill);
    }

    /**
     * Positions with a blank barcode pass through unchanged. The others are grouped by barcode,
     * and each group keeps only its first position, whose alcocodes are replaced by the set of all
     * alc codes in the group. For example, three positions with barcode B and alc codes A1, A2, A1
     * become one position with alcocodes {A1, A2}. Blank-barcode positions come first in the
     * result.
     */
    private List<EgaisWayBillPosition> aggregatePositions(EgaisWayBill wayBill) {
        return Stream.concat(
                wayBill.getPositions().values().stream()
                        .filter(p -> StringUtils.isBlank(p.getBarcode())),
                wayBill.getPositions().values().stream()
                        .filter(p -> StringUtils.isNotBlank(p.getBarcode()))
                        .collect(Collectors.groupingBy(EgaisWayBillPosition::getBarcode, Collectors.collectingAndThen(Collectors.toList(), list -> list.get(0)
                                .setAlcocodes(list.stream()
                                        .map(EgaisWayBillPosition::getProductAlcCode)
                                        .collect(Collectors.toSet())))))
                        .values()
                        .stream()).collect(Collectors.toList());
    }

    /**
     * Single-position entry point that flushes the batch right away, so each call writes one
     * entry.
     */
    void processProduct(EgaisWayBillPosition product) throws SQLException {
        processPosition(product);
        importProductsBatch.execute();
    }

    /**
     * Positions without an alc code are skipped. The name falls back from the full name to the
     * short name, then to the default prefix plus the alc code; defaultString replaces only null,
     * so an empty full name is kept. Marked is true when the V code is not an excise one, but the
     * goods attribute here is always the excise product.
     */
    private void processPosition(EgaisWayBillPosition product) throws SQLException {
        if (StringUtils.isBlank(product.getProductAlcCode())) {
            return;
        }
        GoodsParsed goods = new GoodsParsed()
                .setSource(DataSource.EGAIS)
                .setCode(product.getItem())
                .setType(ProductType.ALCOHOL)
                .setTax(egaisSettings.getDefaultTax())
                .setName(StringUtils.defaultString(StringUtils.defaultString(product.getProductFullName(), product.getProductShortName()),
                        ALC_DEFAULT_NAME + product.getProductAlcCode()))
                .setPrecision(1.0)
                .setMeasureCode(product.getMeasureCode())
                .setCapacity(product.getCapacity())
                .setAlcContent(product.getAlcVolume())
                .setAlcoholTypeCode(product.getProductVCode())
                .setAlcoholCodes(product.getAlcocodes())
                .setProducer(product.getProducer())
                .setGoodsAttribute(GoodsAttribute.EXCISE_PRODUCT.ordinal())
                .fillCrptGroupCode()
                .setExcise(true)
                .setMarked(!EgaisUtils.isExciseVCode(product.getProductVCode()))
                .setMinAge(ProductType.ALCOHOL.getDefaultMinAge());

        // Unpacked positions are sold by measure: capacity zero, precision 0.001 and a fixed
        // measure code replace the piece settings.
        if (product.isUnpacked()) {
            goods.setCapacity(BigDecimal.ZERO)
                    .setPrecision(0.001)
                    .setMeasureCode("л");
        }

        String barcode = product.getBarcode();
        // If the barcode already belongs to a different spirits product with the same type code,
        // capacity and alcohol content, the item built from this position is removed from the
        // catalog. The entry then takes the existing item code, so the waybill updates that
        // product instead of creating a second one. A failed removal is only logged.
        if (StringUtils.isNotBlank(barcode)) {
            Optional.ofNullable(catalog.getGoodsByBarCode(barcode))
                    .filter(p -> (p instanceof ProductSpiritsEntity) && !StringUtils.equals(goods.getCode(), p.getItem()))
                    .map(p -> (ProductSpiritsEntity) p)
                    .filter(p -> alcoholEquals(p, product))
                    .ifPresent(p -> {
                        try {
                            catalog.removeProduct(goods.getCode());
                        } catch (Exception e) {
                            log.warn("Can't delete product with item «{}»", goods.getCode(), e);
                        }
                        goods.setCode(p.getItem());
                    });
            goods.setBarcodes(Collections.singleton(barcode));
        }

        try {
            goods.validate();
        } catch (CatalogParserException e) {
            log.error("Waybill position\n{}\nhas not add to import", product, e);
            return;
        }
        importProductsBatch.addToBatch(goods);
        log.debug("Waybill position\n{}\nhas add to import batch", goods);
    }

    /**
     * All three values must match: the type code must equal the position's V code, and capacity
     * and alcohol content are compared with compareTo, which ignores scale, so 0.5 and 0.50 match.
     * A null type code or a null alcohol content on the product gives false.
     */
    private boolean alcoholEquals(ProductSpiritsEntity product, EgaisWayBillPosition position) {
        return product.getAlcTypeCode() != null && product.getAlcTypeCode().getAlcTypeCode().equals(position.getProductVCode())
                && position.getCapacity().compareTo(BigDecimal.valueOf(product.getVolume())) == 0
                && product.getAlcoholicContent() != null && position.getAlcVolume().compareTo(BigDecimal.valueOf(product.getAlcoholicContent().doubleValue())) == 0;
    }

    private void processPosition(EdoWayBillPosition position, boolean containsDefaultTaxMode) throws SQLException {
        // Игнорирую накладные с пивом
        if (position.getCrptProductGroup() == CRPTProductGroup.beer) {
            return;
        }

        // With a default tax mode, a position tax of NDS_10 is kept, and any other tax becomes
        // NDS_22 or NDS_20 depending on needToSwitchTax22. Without a default tax mode, every entry
        // gets NDS_NO_TAX.
        Tax tax = containsDefaultTaxMode
                ? position.getTax() == Tax.NDS_10
                ? Tax.NDS_10
                : StartCatalogServiceImpl.needToSwitchTax22(checkService)
                    ? Tax.NDS_22
                    : Tax.NDS_20
                : Tax.NDS_NO_TAX;

        GoodsParsed goods = new GoodsParsed();
        String barcode = position.getProductBarcode();
        // The barcode is also used as the item code. With no barcode, the code is the first 30 of
        // the 32 hex characters of the MD5 of the product name, so the same name always gives the
        // same code.
        if (StringUtils.isNotBlank(barcode)) {
            goods.setBarcodes(Collections.singleton(barcode))
                    .setCode(barcode);
        } else {
            goods.setCode(DigestUtils.md5Hex(position.getProductName()).substring(0, 30));
        }
        String productName = position.getProductName();
        // A block position gets a block marker appended to its name, unless the name already
        // contains the word in any letter case.
        if (position.isBlock() && !StringUtils.containsIgnoreCase(position.getProductName(), "блок")) {
            productName += " (Блок)";
        }
        ProductType productType = position.getProductType();
        // Tobacco gets the excise attribute and the excise flag; every other type gets the piece
        // attribute. setMarked reads the CRPT group set earlier in this same chain, so
        // setCrptProductGroup must stay before it; any CRPT group makes the entry marked.
        goods.setPrecision(1.0)
                .setSource(DataSource.EDO)
                .setType(productType)
                .setTax(tax)
                .setName(productName)
                .setGoodsAttribute(productType == ProductType.TOBACCO
                        ? GoodsAttribute.EXCISE_PRODUCT.ordinal()
                        : GoodsAttribute.PIECE_PRODUCT.ordinal())
                .setExcise(productType == ProductType.TOBACCO)
                .setMeasureCode(position.getMeasureCode())
                .setCrptProductGroup(position.getCrptProductGroup())
                .fillCrptGroupCode()
                .setMarked(position.isMarked() || goods.getCrptProductGroup() != null)
                .setMinAge(productType.getDefaultMinAge());


        // A validation failure returns before the block entry below, so a block position that
        // fails here adds nothing at all.
        try {
            goods.validate();
        } catch (CatalogParserException e) {
            log.error("", e);
            return;
        }
        importProductsBatch.addToBatch(goods);

        // A block also produces a second tobacco entry keyed by the box barcode. Its name is the
        // original name with any (блок) marker removed and trimmed. For example, an original name
        // of Brand (Блок) gives Brand (Блок) for the first entry and Brand for this one, and an
        // original name of Brand gives Brand (Блок) and Brand.
        if (position.isBlock()) {
            goods = new GoodsParsed();
            barcode = position.getBoxBarcode();
            if (StringUtils.isNotBlank(barcode)) {
                goods.setBarcodes(Collections.singleton(barcode))
                        .setCode(barcode);
            } else {
                goods.setCode(DigestUtils.md5Hex(position.getProductName()).substring(0, 30));
            }
            productName = StringUtils.containsIgnoreCase(position.getProductName(), "(блок)")
                    ? StringUtils.trim(StringUtils.removeIgnoreCase(productName, "(блок)"))
                    : position.getProductName();

            goods.setPrecision(1.0)
                    .setSource(DataSource.EDO)
                    .setType(ProductType.TOBACCO)
                    .setTax(tax)
                    .setName(productName)
                    .setGoodsAttribute(GoodsAttribute.EXCISE_PRODUCT.ordinal())
                    .setExcise(true)
                    .setCrptProductGroup(position.getCrptProductGroup())
                    .fillCrptGroupCode()
                    .setMarked(position.isMarked() || goods.getCrptProductGroup() != null)
                    .setMinAge(ProductType.TOBACCO.getDefaultMinAge());

            try {
                goods.validate();
            } catch (CatalogParserException e) {
                log.error("", e);
                return;
            }
            importProductsBatch.addToBatch(goods);
        }
    }

    /**
     * Rests act positions become alcohol entries keyed by makeProductItem of the alc code. Unlike
     * waybills, the goods attribute follows the V code: excise V codes get the excise attribute
     * and others the piece attribute. Keg positions switch to sale by measure, as unpacked waybill
     * positions do. The batch is executed once, after the loop.
     */
    void processProduct(EgaisRestsAct restsAct) throws SQLException {
        for (EgaisRestsActPosition product : restsAct.getPositions().values()) {
            if (StringUtils.isBlank(product.getAlcCode())) {
                continue;
            }
            GoodsParsed goods = new GoodsParsed()
                    .setSource(DataSource.EGAIS)
                    .setCode(StartCatalogService.makeProductItem(product.getAlcCode()))
                    .setType(ProductType.ALCOHOL)
                    .setTax(egaisSettings.getDefaultTax())
                    .setName(StringUtils.defaultString(product.getFullName(), product.getShortName()))
                    .setPrecision(1.0)
                    .setMeasureCode(product.getMeasureCode())
                    .setCapacity(product.getCapacity())
                    .setAlcContent(product.getAlcVolume())
                    .setAlcoholTypeCode(product.getProductVCode())
                    .setAlcoholCodes(Collections.singleton(product.getAlcCode()))
                    .setGoodsAttribute(EgaisUtils.isExciseVCode(product.getProductVCode()) ? GoodsAttribute.EXCISE_PRODUCT.ordinal() : GoodsAttribute.PIECE_PRODUCT.ordinal())
                    .fillCrptGroupCode()
                    .setExcise(true)
                    .setMarked(!EgaisUtils.isExciseVCode(product.getProductVCode()))
                    .setMinAge(ProductType.ALCOHOL.getDefaultMinAge());

            if (product.isKeg()) {
                goods.setPrecision(0.001)
                        .setMeasureCode("л")
                        .setCapacity(BigDecimal.ZERO);
            }
            try {
                goods.validate();
            } catch (CatalogParserException e) {
                log.error("Exception on process product ", e);
                continue;
            }
            importProductsBatch.addToBatch(goods);
        }
        importProductsBatch.execute();
    }

}
