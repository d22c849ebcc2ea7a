/*
 * Builds ProductData values, each a ProductMeta plus a string index, from sale positions, catalog
 * products, EGAIS waybill and rests-act positions, and EDO waybill positions. A sale position is
 * matched to its catalog product when one is found. Otherwise it is built from the position's own
 * fields. Catalog products recurse into their parents. Every path that makes an index goes through
 * getIndex, which picks one identity key by priority: alcohol code, then sorted barcodes, then
 * sorted articles, then item. The catalog and fiscal printer arrive through callbacks registered
 * in the constructor and are read later by position lookup and EDO tax selection.
 */
package ru.cynelin.start.server.hub.domain;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.MeasureEntity;
import ru.vallera.pos.catalog.PriceEntity;
import ru.vallera.pos.catalog.ProductClothesEntity;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductMarkedEntity;
import ru.vallera.pos.catalog.ProductServiceEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.catalog.ProductWeightEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.kabinet.TaxMeta;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;

public enum ProductDataFactory {
    /**
     * Single shared instance, so the bean callbacks registered in the constructor run once and
     * fill the fields that every caller then reads.
     */
    INSTANCE;


    private static final Logger log = LoggerFactory.getLogger(ProductDataFactory.class);

    /**
     * Stays null until the FiscalPrinter bean is delivered; only EDO tax selection reads it.
     */
    private FiscalPrinter fp;

    /**
     * Stays null until the CatalogService bean is delivered; getProductEntity reads it for every
     * position that has a product.
     */
    private CatalogService catalog;

    ProductDataFactory() {
        // The field is assigned from the callback once the bean becomes available, not necessarily
        // before the constructor returns.
        VikiBundleManager.getBeanWhenAvailable(CatalogService.class, catalogService -> this.catalog = catalogService);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fp -> this.fp = fp);
    }

    /**
     * Prefers the catalog product for the position's item, falling back to data taken from the
     * position itself when no product is found.
     */
    public ProductData createDataFromPositionEntity(PositionEntity position) {
        ProductEntity product = getProductEntity(position);
        if (product == null) {
            // A non-external position without a catalog product gets only remote id, name and tax,
            // and uses the ProductData constructor that takes no index.
            if (!position.getPurchase().isExternal()) {
                return new ProductData(
                        new ProductMeta()
                                .setRemId(position.getRemoteId())
                                .setName(position.getName())
                                .setTax(TaxMeta.of(position.getTax()))
                );
            }
            // External purchases carry the product class name as a string, which the String
            // overload of getType maps to a ProductType.
            ProductType productType = getType(position.getProductType());
            // Each of barcode and article becomes a one-element set, or an empty set when the
            // position lacks it; getIndex then skips empty sets.
            Set<String> barcodes = position.getBarCode() != null ? Collections.singleton(position.getBarCode()) : Collections.emptySet();
            Set<String> articles = position.getArticle() != null ? Collections.singleton(position.getArticle()) : Collections.emptySet();
            return new ProductData(
                    new ProductMeta()
                            .setBarcodes(barcodes)
                            .setItem(position.getItem())
                            .setType(productType)
                            .setName(position.getName())
                            .setMeasure(position.getMeasure() != null ? position.getMeasure().getCode() : null)
                            .setPrice(position.getPriceEnd())
                            .setPrecision(Double.valueOf(position.getPrecision()))
                            .setRemId(position.getRemoteId())
                            .setTax(TaxMeta.of(position.getTax()))
                            .setArticles(articles)
                            .setGroupName(position.getRootGroupName())
                            .setGoodsAttribute(position.getGoodsAttribute().getTagValue())
                            .setMarked(StringUtils.isNotBlank(position.getExciseBarcode())),
                    getIndex(productType, null, position.getItem(), barcodes, articles)
            );
        }
        // The catalog sets are reordered so that the barcode and article recorded on the position
        // come first, for example catalog barcodes {"b","a","c"} with position barcode "c" become
        // [c, a, b].
        return createDataFromProductEntity(product,
                barcodes -> sortAndGetSetOfT(barcodes, position.getBarCode()),
                articles -> sortAndGetSetOfT(articles, position.getArticle())
        );
    }

    /**
     * Keeps the catalog's barcode and article sets unchanged by passing identity mappers.
     */
    public ProductData createDataFromProductEntity(ProductEntity product) {
        return createDataFromProductEntity(product,
                barcodes -> barcodes, articles -> articles);
    }

    /**
     * Shared body for both public product overloads; the mappers affect only the sets stored in
     * the meta.
     */
    private ProductData createDataFromProductEntity(
            ProductEntity product,
            Function<Set<String>, Set<String>> metaBarcodesMapper,
            Function<Set<String>, Set<String>> metaArticlesMapper
    ) {
        ProductMeta meta = getMetaFromProduct(product);
        // The index is computed from these raw sets, not the mapped ones; getIndex sorts them
        // itself, so the ordering applied by the mappers never changes the index.
        Set<String> barcodes = product.getValidBarcodes();
        Set<String> articles = product.getArticles();
        meta.setBarcodes( metaBarcodesMapper.apply(barcodes)).setArticles(metaArticlesMapper.apply(articles));
        ProductData result = new ProductData(
                meta,
                getIndex(product, barcodes, articles)
        );
        // Recurses up the parent chain through the public overload, so ancestors keep their
        // catalog barcode order; recursion ends at a product whose parent is null.
        if (product.getParent() != null) {
            result.setParent(createDataFromProductEntity(product.getParent()));
        }
        return result;
    }

    /**
     * Copies catalog fields into a fresh ProductMeta, then applies the type-specific alcohol and
     * marking overrides and the optional price and measure.
     */
    private ProductMeta getMetaFromProduct(ProductEntity product) {
        ProductMeta result = new ProductMeta()
                .setRemId(product.getRemoteId())
                .setName(product.getName())
                .setVarietyName(product.getShortName())
                .setSortOrder(product.getSortOrder())
                .setItem(product.getItem())
                .setTax(TaxMeta.of(product.getTax()))
                .setPrecision(product.getPrecision())
                .setType(getType(product))
                .setMinPrice(product.getMinRetailPriceLong())
                .setOriginCountryCode(product.getOriginCountryCode())
                .setCustomEntryNum(product.getCustomEntryNum())
                .setExciseDuty(product.getExciseDuty())
                .setGoodsAttribute(product.getGoodsAttribute().getTagValue())
                .setMarked(product.isMarked())
                .setPartialContent(product.getPartialContent())
                .setAdditionalInfo(product.getAdditionalInfo());
        ProductEntity parent = product.getParent();
        if (parent != null) {
            // Only the parent's name and remote id go into the meta; the full parent ProductData
            // is attached separately by the caller.
            result.setParent(new ParentProductMeta().setName(parent.getName()).setRemId(parent.getRemoteId()));
        }
        if (product instanceof ProductSpiritsEntity) {
            ProductSpiritsEntity productSpirits = (ProductSpiritsEntity) product;
            result.setAlcoholMeta(new ProductSpiritsMeta()
                    .setAlcCode(productSpirits.getAlcCode())
                    .setAlcTypeCode(productSpirits.getAlcTypeCode().getAlcTypeCode())
                    .setCapacity(productSpirits.getVolume())
                    .setAlcContent(productSpirits.getAlcoholicContent())
            );
            // For spirits the marked flag set from isMarked above is replaced by whether the
            // alcohol type code is excise.
            result.setMarked(productSpirits.getAlcTypeCode().isExcise());
        }
        // Runs after the spirits branch, so a ProductMarkedEntity is marked whatever earlier steps
        // set.
        if (product instanceof ProductMarkedEntity) {
            result.setMarked(true);
        }
        result.setGroupName(product.getRootGroupName());
        // Uses getPrice, else the first entry of getPrices; when both are absent the price is
        // simply left unset.
        npeSafe(ObjectUtils.defaultIfNull(product.getPrice(), product.getPrices().stream().findFirst().orElse(null)), PriceEntity::getPrice, result::setPrice);
        npeSafe(product.getMeasure(), MeasureEntity::getName, result::setMeasure);
        return result;
    }

    /**
     * Maps a product class simple name to a ProductType; any unlisted name becomes COUNTABLE, and
     * a null name throws NullPointerException from the String switch.
     */
    private ProductType getType(String productType) {
        switch (productType) {
            case "ProductSpiritsEntity":
                return ProductType.ALCOHOL;
            case "ProductTobaccoEntity":
                return ProductType.TOBACCO;
            case "ProductShoesEntity":
                return ProductType.SHOES;
            case "ProductWeightEntity":
                return ProductType.SCALABLE;
            case "ProductClothesEntity":
                return ProductType.CLOTHES;
            case "ProductServiceEntity":
                return ProductType.SERVICE;
            default:
                return ProductType.COUNTABLE;
        }
    }

    /**
     * Same mapping as the String overload but by instanceof, checked in this order, so a class
     * matching several checks gets the first type listed.
     */
    private ProductType getType(ProductEntity product) {
        if (product instanceof ProductSpiritsEntity) {
            return ProductType.ALCOHOL;
        }
        if (product instanceof ProductTobaccoEntity) {
            return ProductType.TOBACCO;
        }
        if (product instanceof ProductShoesEntity) {
            return ProductType.SHOES;
        }
        if (product instanceof ProductWeightEntity) {
            return ProductType.SCALABLE;
        }
        if (product instanceof ProductClothesEntity) {
            return ProductType.CLOTHES;
        }
        if (product instanceof ProductServiceEntity) {
            return ProductType.SERVICE;
        }
        return ProductType.COUNTABLE;
    }

    private String getIndex(ProductEntity product, Set<String> barcodes, Set<String> articles) {
        ProductType productType = getType(product);
        // The cast holds because getType returns ALCOHOL only for ProductSpiritsEntity.
        String alcCode = productType == ProductType.ALCOHOL ? ((ProductSpiritsEntity) product).getAlcCode() : null;
        return getIndex(productType, alcCode, product.getItem(), barcodes, articles);
    }

    /**
     * Builds the identity key with a one-letter prefix per source, for example alcCode "X" gives
     * "A_X", and barcodes {"2","1"} with no usable alcohol code give "B_1,2".
     */
    private String getIndex(ProductType productType, String alcCode, String item, Set<String> barcodes, Set<String> articles) {
        // An alcohol product with an empty alcohol code falls through to barcodes, articles or
        // item like any other type.
        if (productType == ProductType.ALCOHOL && StringUtils.isNotEmpty(alcCode)) {
            return "A_" + alcCode;
        }
        if (CollectionUtils.isNotEmpty(barcodes)) {
            // Sorting makes the key independent of set iteration order.
            return "B_" + barcodes.stream().sorted().collect(Collectors.joining(","));
        }
        if (CollectionUtils.isNotEmpty(articles)) {
            return "R_" + articles.stream().sorted().collect(Collectors.joining(","));
        }
        return "I_" + item;
    }

    /**
     * Calls the consumer only for a non-null source; a null result from the mapper is still passed
     * on.
     */
    private <T, R> void npeSafe(T src, Function<T, R> mapper, Consumer<R> consumer) {
        if (src != null) {
            consumer.accept(mapper.apply(src));
        }
    }

    /**
     * Returns an insertion-ordered set with masterValue first, if present, and the other elements
     * in natural order; with a null masterValue only natural order applies.
     */
    public static <T extends Comparable<T>> Set<T> sortAndGetSetOfT(Set<T> src, T masterValue) {
        return src.stream().sorted((o1, o2) -> Objects.equals(o1, masterValue) ? -1 : Objects.equals(o2, masterValue) ? 1 : o1.compareTo(o2)).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private ProductEntity getProductEntity(PositionEntity position) {
        // Positions flagged noneProduct skip the catalog and are treated as having no product.
        return position.noneProduct() ? null : catalog.getGoodsByItem(position.getItem());
    }

    /**
     * EGAIS waybill positions are always alcohol and marked, and take their tax from the EGAIS
     * default setting rather than from the position.
     */
    public ProductData createDataFromWaybillPosition(EgaisWayBillPosition position) {
        // The index passes the barcode as the item and a one-element barcode set even when the
        // meta's barcodes are null, so without an alcohol code the key is "B_" plus that barcode.
        return new ProductData(
                new ProductMeta()
                        .setName(position.getProductFullName())
                        .setVarietyName(position.getProductShortName())
                        .setItem(position.getItem())
                        .setTax(TaxMeta.of(SettingsManager.getSettings(EgaisSettings.class).getDefaultTax()))
                        .setPrecision(1.0)
                        .setType(ProductType.ALCOHOL)
                        .setMeasure(position.getMeasureCode())
                        .setOriginCountryCode(Optional.ofNullable(position.getProducer()).map(EgaisProducer::getCountry).orElse(null))
                        .setGoodsAttribute(GoodsAttribute.EXCISE_PRODUCT.getTagValue())
                        .setMarked(true)
                        .setAlcoholMeta(new ProductSpiritsMeta()
                                .setAlcCode(position.getProductAlcCode())
                                .setAlcTypeCode(position.getProductVCode())
                                .setCapacity(position.getCapacity().doubleValue())
                                .setAlcContent(position.getAlcVolume().doubleValue())
                                .setKeg(position.isKeg())
                        )
                        .setBarcodes(StringUtils.isNoneBlank(position.getBarcode()) ? Collections.singleton(position.getBarcode()) : null),
                getIndex(ProductType.ALCOHOL, position.getProductAlcCode(), position.getBarcode(), Collections.singleton(position.getBarcode()), Collections.emptySet())
        );
    }


    /**
     * Same construction as the waybill variant from rests-act fields, except that no keg flag is
     * set.
     */
    public ProductData createDataFromRestActPosition(EgaisRestsActPosition position) {
        return new ProductData(
                new ProductMeta()
                        .setName(position.getFullName())
                        .setVarietyName(position.getShortName())
                        .setItem(position.getItem())
                        .setTax(TaxMeta.of(SettingsManager.getSettings(EgaisSettings.class).getDefaultTax()))
                        .setPrecision(1.0)
                        .setType(ProductType.ALCOHOL)
                        .setMeasure(position.getMeasureCode())
                        .setOriginCountryCode(Optional.ofNullable(position.getProducer()).map(EgaisProducer::getCountry).orElse(null))
                        .setGoodsAttribute(GoodsAttribute.EXCISE_PRODUCT.getTagValue())
                        .setMarked(true)
                        .setAlcoholMeta(new ProductSpiritsMeta()
                                .setAlcCode(position.getAlcCode())
                                .setAlcTypeCode(position.getProductVCode())
                                .setCapacity(position.getCapacity().doubleValue())
                                .setAlcContent(position.getAlcVolume().doubleValue())
                        )
                        .setBarcodes(StringUtils.isNoneBlank(position.getBarcode()) ? Collections.singleton(position.getBarcode()) : null),
                getIndex(ProductType.ALCOHOL, position.getAlcCode(), position.getBarcode(), Collections.singleton(position.getBarcode()), Collections.emptySet())
        );
    }

    /**
     * Builds piece-measured data for an EDO position; the item comes from the chosen barcode or
     * from a name hash.
     */
    public ProductData createDataFromEdoWaybillPosition(EdoWayBillPosition position) {
        TaxMeta taxMeta;
        try {
            // When the printer supports the DEFAULT tax mode, NDS_10 is kept and every other tax
            // becomes NDS_20; otherwise the position is untaxed.
            if (fp.getInfo().getTaxModes().contains(TaxMode.DEFAULT)) {
                taxMeta = position.getTax() == Tax.NDS_10 ? TaxMeta.NDS_10 : TaxMeta.NDS_20;
            } else {
                taxMeta = TaxMeta.NDS_NO_TAX;
            }
        } catch (Exception e) {
            log.warn("Не смогли определить на какие СНО зарегистрирована ККТ", e);
            taxMeta = TaxMeta.of(position.getTax());
        }

        String productName = position.getProductName();
        // The suffix is appended only when the name does not already contain that word in any
        // letter case, so it is never added twice.
        if (position.isBlock() && !StringUtils.containsIgnoreCase(position.getProductName(), "блок")) {
            productName = productName + " (Блок)";
        }
        ProductMeta productMeta = new ProductMeta()
                .setName(productName)
                .setTax(taxMeta)
                .setPrecision(1.0)
                .setMeasure("шт")
                .setType(position.getProductType())
                .setMarked(!position.getExciseBarcodes().isEmpty())
                .setGoodsAttribute(position.isTobacco() ? GoodsAttribute.EXCISE_PRODUCT.getTagValue() : GoodsAttribute.PIECE_PRODUCT.getTagValue());

        final String barcode;
        // Block takes precedence over box, and box over the single-item barcode.
        if (position.isBlock()) {
            barcode = position.getBlockBarcode();
        } else if (position.isBox()) {
            barcode = position.getBoxBarcode();
        } else {
            barcode = position.getSimpleBarcode();
        }

        if (StringUtils.isNotBlank(barcode)) {
            productMeta.setItem(barcode).setBarcodes(Collections.singleton(barcode));
        } else { // no barcode: item is derived from a hash of the product name
            // The hash is of the original name, before any block suffix; 30 of the 32 hex
            // characters are kept.
            productMeta.setItem(DigestUtils.md5Hex(position.getProductName()).substring(0, 30));
        }
        // With no barcodes the index falls back to the item, so it is "B_" plus the barcode or
        // "I_" plus the name hash.
        return new ProductData(productMeta, getIndex(position.getProductType(), null, productMeta.getItem(), productMeta.getBarcodes(), Collections.emptySet()));
    }
}
