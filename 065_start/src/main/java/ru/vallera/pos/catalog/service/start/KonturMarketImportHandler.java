/*
 * Turns Kontur Market products into GoodsParsed records and loads them through an
 * ImportProductsBatch. processProducts decides once per call whether NDS_20 rates are to become
 * NDS_22, then passes each product with that flag to addProductToBatch, which fills a GoodsParsed,
 * validates it and adds it to the batch. A product that fails is logged and left out. The batch
 * executes only after the loop, and any failure outside the per-product step is rethrown as
 * CatalogParserException.
 */
package ru.vallera.pos.catalog.service.start;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.service.start.atolparser.types.GoodsParsed;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.datastruct.documents.MeasureType;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.catalog.DataSource;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.server.kontur_market.data.KonturMarketProduct;

class KonturMarketImportHandler {

    private static final Logger log = LoggerFactory.getLogger(KonturMarketImportHandler.class);
    /**
     * Put before the product id when generateCode finds no invent code, so id 12345 gives the code
     * KMP12345.
     */
    private static final String KONTUR_MARKET_PRODUCT_PREFIX = "KMP";

    static void processProducts(Collection<KonturMarketProduct> products, ImportProductsBatch batch) {
        try {
            // Computed once for the whole call. When no CheckService bean is registered the flag
            // is false, so NDS_20 rates are kept.
            boolean needToSwitchTax22 = VikiBundleManager.getBeanOptional(CheckService.class)
                    .map(StartCatalogServiceImpl::needToSwitchTax22)
                    .orElse(false);

            for (KonturMarketProduct product : products) {
                // The per-product catch stops one bad record, such as one with a null price, id or
                // tax, from halting the rest. That product is logged with its id and not added to
                // the batch.
                try {
                    addProductToBatch(needToSwitchTax22, product, batch);
                } catch (Exception e) {
                    log.error("Error on add product (erpId:{}) to batch. {}.message is {}",
                            product.getId(), e.getClass().getSimpleName(), e.getMessage());
                }
            }

            // Runs once, after every product that passed has been added; an error here goes to the
            // outer catch.
            batch.execute();

        } catch (Exception e) {
            // Uses the class name when the exception has no message, so a null products collection
            // yields "Product processing error: NullPointerException".
            String msg = "Product processing error: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            throw new CatalogParserException(msg, e);
        }
    }

    /**
     * Copies one product onto a new GoodsParsed field by field. The tax flag comes from
     * processProducts, and any exception thrown here reaches its per-product catch.
     */
    private static void addProductToBatch(boolean needToSwitchTax22, KonturMarketProduct product, ImportProductsBatch batch) throws SQLException {
        GoodsParsed goods = new GoodsParsed();
        goods.setSource(DataSource.KONTUR_MARKET);

        goods.setGoods(true);
        goods.setMeasureCode(product.getMeasureCode());
        goods.setPrecision(product.getPrecision());
        // A missing vendor code gives an empty article set rather than a set holding null, and a
        // missing barcode set also becomes empty.
        goods.setArticles(Optional.ofNullable(product.getVendorCode()).map(Collections::singleton).orElse(Collections.emptySet()));
        goods.setBarcodes(Optional.ofNullable(product.getBarcodes()).orElse(Collections.emptySet()));
        ProductType productType = product.getType();
        goods.setType(productType);
        if (productType == ProductType.ALCOHOL) {
            goods.setAlcoholTypeCode(product.getAlcoholTypeCode());
            goods.setAlcContent(product.getAlcContent());
            goods.setAlcoholCodes(Collections.emptySet());
            // Bottle volume defaults to 1 when absent; the next check may still replace it with
            // zero.
            BigDecimal capacity = ObjectUtils.defaultIfNull(product.getBottleVolume(), BigDecimal.valueOf(1D));
            if ("lowAlcoholic".equals(product.getCategory()) && goods.getMeasureCode().equals(MeasureType.MEASURE_LITER.getFirstCode())) {
                // слабоалкогольный товар в литрах передаём с нулевой вместимостью
                capacity = BigDecimal.ZERO;
            }
            goods.setCapacity(capacity);
        }
        goods.setCode(generateCode(product));
        // The name is cut to 255 characters here and the short name below to 30.
        goods.setName(StringUtils.left(product.getName(), 255));
        // Stored in hundredths: 99.90 becomes 9990, and longValue drops any further digits, so
        // 12.345 becomes 1234.
        goods.setPrice(product.getPrice().movePointRight(2).longValue());
        goods.setMinPrice(null);
        Tax tax = product.getTax().toTax();
        // NDS_20 and NDS_22 both become the one rate the flag selects, and the calculated pair
        // works the same way. For example, NDS_22 with the flag false is stored as NDS_20. Any
        // other tax passes through unchanged.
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
        }
        goods.setRemoteId(null);
        goods.setErpId(product.getId().toString());
        goods.setImageUrl(null);
        goods.setImageContent(null);
        goods.setSortOrder(0);
        goods.setShortName(StringUtils.left(product.getName(), 30));
        goods.setParentRemoteId(null);
        // Stored as a GoodsAttribute ordinal, which the excise check below compares against.
        goods.setGoodsAttribute(product.getGoodsAttribute().ordinal());
        // A marked product stays marked, and an unmarked TOBACCO, SHOES or MILK product is forced
        // to marked.
        if (product.isMarked()) {
            goods.setMarked(product.isMarked());
        } else {
            switch (productType) {
                case TOBACCO:
                case SHOES:
                case MILK:
                    goods.setMarked(true);
                    break;
                default:
                    // не трогаем. тот же ответ, что если прилетело false
            }
        }
        goods.setMinAge(productType.getDefaultMinAge());
        goods.setCrptProductGroup(product.getCrptProductGroup());
        goods.fillCrptGroupCode();
        goods.setExcise(product.isExcise());
        // Must come after setExcise. A piece product with the excise flag is upgraded to
        // EXCISE_PRODUCT, and every other attribute keeps its value.
        if (goods.getGoodsAttribute().intValue() == GoodsAttribute.PIECE_PRODUCT.ordinal() && goods.isExcise()) {
            goods.setGoodsAttribute(GoodsAttribute.EXCISE_PRODUCT.ordinal());
        }
        // Runs only after every field is set; if it throws, the goods never reach the batch.
        goods.validate();
        batch.addToBatch(goods);
    }

    /**
     * Picks the code in this order: the non-blank invent code cut to 30 characters, else KMP plus
     * the id cut to 30, else the first barcode the set yields, else the first 30 of the 32 hex
     * characters of the name's MD5.
     */
    private static String generateCode(KonturMarketProduct product) {
        if (StringUtils.isNotBlank(product.getInventCode())) {
            return StringUtils.left(product.getInventCode(), 30);
        }
        if (product.getId() != null) {
            return StringUtils.left(KONTUR_MARKET_PRODUCT_PREFIX + product.getId().toString(), 30);
        }
        if (CollectionUtils.isNotEmpty(product.getBarcodes())) {
            return product.getBarcodes().iterator().next();
        }
        return DigestUtils.md5Hex(product.getName()).substring(0, 30);
    }
}
