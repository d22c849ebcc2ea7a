/*
 * Turns product query result sets into catalog entities by merging the rows that repeat one item.
 * createProduct looks up the ProductConfig for the row's discriminator in the CatalogService. It
 * then either lets that config's deserializer load the product or instantiates the config's main
 * class. fillProductFields copies the scalar columns once per item, and addPrice and addBarcode
 * add each distinct price id and barcode once. addPrice uses the CatalogService field that
 * createProduct fills, so a product has to be created before prices are added to it.
 */
package ru.vallera.pos.catalog.handlers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.BarcodeEntity;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.PriceEntity;
import ru.vallera.pos.catalog.ProductConfig;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductEntityDeserializer;
import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTileEntity;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.catalog.DataSource;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;

public class ProductEntityHandler {
    private static final Logger log = LoggerFactory.getLogger(ProductEntityHandler.class);

    /**
     * Filled on first use by getCatalogService. addPrice reads the field directly.
     */
    private static CatalogService catalog;

    /**
     * Groups rows by item into ProductSpiritsEntity objects. Alcohol codes come from a SQL array
     * column (an empty set when it is null), and the producer comes from fillProducer. Results
     * follow HashMap order, not query order.
     */
    public static List<ProductSpiritsEntity> processProductSpirits(ResultSet rs) throws SQLException {
        Map<String, ProductSpiritsEntity> result = new HashMap<>();
        Set<String> barcodes = new HashSet<>();
        while (rs.next()) {
            // If building the entity throws, the lambda returns null. computeIfAbsent then stores
            // nothing and the row is skipped, so the next row of the same item tries again.
            ProductSpiritsEntity product = result.computeIfAbsent(rs.getString("item"), i -> {
                try {
                    ProductSpiritsEntity p = new ProductSpiritsEntity()
                            .setAlcCodes(rs.getArray("alc_code") == null ? new HashSet<>() : Stream.of((String[]) rs.getArray("alc_code").getArray()).collect(Collectors.toSet()))
                            .setAlcoholicContent(rs.getDouble("alcoholic_content"))
                            .setVolume(rs.getDouble("volume"))
                            .setItem(rs.getString("item"))
                            .setName(rs.getString("name"));
                    ProductSpiritsAlcoholTypeEntity alcType = new ProductSpiritsAlcoholTypeEntity();
                    alcType.setAlcTypeCode(rs.getString("alc_type_code"));
                    p.setAlcTypeCode(alcType);
                    p.fillProducer(rs);
                    return p;
                } catch (SQLException e) {
                    log.warn("Create new ProductSpiritsEntity error", e);
                    return null;
                }
            });
            if (product == null) {
                continue;
            }
            String barcode = rs.getString("barcode");
            // The barcode set spans all items, so a barcode already attached to one product is not
            // attached to another.
            if (barcode != null && barcodes.add(barcode)) {
                product.getBarcodes().add(new BarcodeEntity(barcode));
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Works for any product type. Creation and field filling happen once per item inside
     * computeIfAbsent. An item is skipped when it has no matching config or when its deserializer
     * returns null.
     */
    public static List<ProductEntity> processProducts(Connection connection, ResultSet rs) throws SQLException {
        Map<String, ProductEntity> result = new HashMap<>();
        Set<Long> priceIds = new HashSet<>();
        Set<String> barcodeIds = new HashSet<>();
        while (rs.next()) {
            String item = rs.getString("item");
            ProductEntity product = result.computeIfAbsent(item, i -> {
                try {
                    ProductEntity p = createProduct(connection, rs.getString("discriminator"), item);
                    if (p != null) {
                        fillProductFields(rs, p, item);
                    }
                    return p;
                } catch (SQLException ex) {
                    // The exception is dropped without logging and the row is skipped. A later row
                    // with the same item retries creation.
                    return null;
                }
            });
            if (product == null) {
                continue;
            }
            addPrice(rs, product, priceIds);
            addBarcode(rs, product, barcodeIds);
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Builds a single product from all rows. The first row creates the product, fills it and
     * records parent_item. Later rows only add prices and barcodes, and their item column is not
     * compared. After the loop, the parent is resolved through getParent and the article is taken
     * from the barcodes.
     */
    public static ProductEntity processProductEntity(Connection connection, ResultSet rs,
            Function<String, ProductEntity> getParent) throws SQLException {

        ProductEntity product = null;
        String parentItem = null;
        Set<Long> priceIds = new HashSet<>();
        Set<String> barcodeIds = new HashSet<>();
        while (rs.next()) {
            String item = rs.getString("item");
            if (product == null) {
                product = createProduct(connection, rs.getString("discriminator"), item);
                // If no product can be created, the loop stops and null is returned. An empty
                // result set also returns null, and addArticle accepts null.
                if (product == null) {
                    break;
                }
                fillProductFields(rs, product, item);
                parentItem = rs.getString("parent_item");
            }
            addPrice(rs, product, priceIds);
            addBarcode(rs, product, barcodeIds);
        }
        if (parentItem != null) {
            ProductEntity parentProduct = getParent.apply(parentItem);
            if (parentProduct != null) {
                product.setParent(parentProduct);
            }
        }
        addArticle(product);
        return product;
    }

    /**
     * A null barcode column adds nothing. A value already in barcodeIds is not added again.
     */
    private static void addBarcode(ResultSet rs, ProductEntity product, Set<String> barcodeIds) throws SQLException {
        String barcodeId = rs.getString("barcode");
        if (barcodeId != null && barcodeIds.add(barcodeId)) {
            product.getBarcodes().add(getBarcode(rs));
        }
    }

    private static void addArticle(ProductEntity product) {
        if (product == null || product.getBarcodes() == null) {
            return;
        }
        // The first barcode marked as an article, in the collection's iteration order, becomes the
        // product's article. If none is marked, the article is left unchanged.
        for (BarcodeEntity barCode : product.getBarcodes()) {
            if (barCode.isArticle()) {
                product.setArticle(barCode.getBarCode());
                break;
            }
        }
    }

    /**
     * Starts a new product whenever item differs from the previous row, so each item's rows have
     * to be contiguous. With items A, B, A, three products are made, and the third A gets only
     * price ids not already seen. Results keep query order. If one product cannot be created, the
     * method returns at once with the products built so far.
     */
    public static Collection<? extends ProductEntity> processProductEntities(Connection connection, ResultSet rs) throws SQLException {
        List<ProductEntity> result = new ArrayList<>();
        ProductEntity product = null;
        Set<Long> priceIds = new HashSet<>();
        Set<String> barcodeIds = new HashSet<>();
        String prevItem = null;
        while (rs.next()) {
            String item = rs.getString("item");
            if (!StringUtils.equals(item, prevItem)) {
                prevItem = item;
                product = createProduct(connection, rs.getString("discriminator"), item);
                if (product == null) {
                    return result;
                }
                fillProductFields(rs, product, item);
                result.add(product);
            }
            addPrice(rs, product, priceIds);
            if (product != null) {
                addBarcode(rs, product, barcodeIds);
            }
        }
        return result;
    }

    /**
     * The row's id column is the price id. For a new id, the price is built from the row, linked
     * back to the product and appended. catalog.setPrice is then called with the product each time
     * a price is added.
     */
    private static void addPrice(ResultSet rs, ProductEntity product, Set<Long> priceIds) throws SQLException {
        long priceId = rs.getLong("id");
            if (priceIds.add(priceId)) {
                PriceEntity price = PriceEntityHandler.getPrice(rs);
                price.setProduct(product);
                product.getPrices().add(price);
                catalog.setPrice(product);
            }
    }

    /**
     * Tobacco products (matched ignoring case) always get ratio 1000. Other types use the count
     * column, where SQL NULL gives 0. count always starts at 0.
     */
    private static BarcodeEntity getBarcode(ResultSet rs) throws SQLException {
        return new BarcodeEntity()
                .setBarCode(rs.getString("barcode"))
                .setRatio(StringUtils.equalsIgnoreCase("ProductTobaccoEntity", rs.getString("discriminator")) ? 1000L
                        : rs.getLong("count"))
                .setCount(0L)
                .setType(rs.getString("type"));
    }

    private static void fillProductFields(ResultSet rs, ProductEntity product, String item) throws SQLException {
        // The setter chain runs in order, so setExcise has already run when setGoodsAttribute
        // checks isExcise. Excise products therefore always get EXCISE_PRODUCT, and
        // goods_attribute is ignored for them. partial_content is read only for marked products
        // and is null otherwise. precision and excise_duty use getObject casts so that SQL NULL
        // stays null.
        product.setItem(item)
                .setDiscriminator(rs.getString("discriminator"))
                .setMeasure(MeasureEntityCache.getMeasure(rs.getString("measure_code")))
                .setName(rs.getString("product_name"))
                .setShortName(rs.getString("short_name"))
                .setSortOrder(rs.getInt("sort_order"))
                .setTax(Tax.getByOrdinal(rs.getInt("tax")))
                .setPrecision((Double) rs.getObject("precision"))
                .setCategoryMask(rs.getShort("category_mask"))
                .setRootGroupName(rs.getString("group_name"))
                .setRemoteId(rs.getString("remote_id"))
                .setErpId(rs.getString("erp_id"))
                .setHubSent(rs.getBoolean("hub_sent"))
                .setHubTryCount(rs.getInt("hub_try_count"))
                .setErpSent(rs.getBoolean("erp_sent"))
                .setErpTryCount(rs.getInt("erp_try_count"))
                .setLastImportTime(rs.getDate("lastimporttime"))
                .setInsertSource(DataSource.getById(rs.getInt("insert_source")))
                .setUpdateSource(DataSource.getById(rs.getInt("update_source")))
                .setOriginCountryCode(rs.getString("origin_country_code"))
                .setCustomEntryNum(rs.getString("custom_entry_num"))
                .setExciseDuty((Long) rs.getObject("excise_duty"))
                .setExcise(rs.getBoolean("excise"))
                .setGoodsAttribute(product.isExcise() ? GoodsAttribute.EXCISE_PRODUCT : GoodsAttribute.of(rs.getInt("goods_attribute")))
                .setMarked(rs.getBoolean("marked"))
                .setPartialContent(rs.getBoolean("marked") ? rs.getObject("partial_content", Integer.class) : null)
                .setAdditionalInfo(rs.getString("additional_info"))
                .setCrptProductGroup(CRPTProductGroup.ofName(rs.getString("crpt_product_group")))
                .setMinAge(rs.getObject("min_age", Integer.class))
                .setCost(rs.getObject("cost", Long.class));
        // The stored long is divided by 100 to two decimal places, rounding half up: 12345 becomes
        // 123.45, and 5 becomes 0.05. A NULL column leaves the price null.
        Long minRetailPrice = rs.getObject("min_retail_price", Long.class);
        product.setMinRetailPrice(minRetailPrice != null ? BigDecimal.valueOf(minRetailPrice)
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP) : null);
    }

    private static CatalogService getCatalogService() {
        if (catalog == null) {
            catalog = VikiBundleManager.getBean(CatalogService.class);
        }
        return catalog;
    }

    /**
     * Logs and returns null when no ProductConfig matches the discriminator. If the config has a
     * deserializer, it loads the product by item and may itself return null. Otherwise the main
     * class is instantiated through its no-arg constructor, and a failure there is rethrown as
     * SQLException. Any product returned carries its ProductConfig.
     */
    private static ProductEntity createProduct(Connection connection, String discriminator, String item) throws SQLException {
        ProductConfig pc = getCatalogService()
                .getProductType(discriminator);

        ProductEntity result;
        if (pc == null) {
            log.error("No suitable plugin found for {} product", discriminator);
            return null;
        }
        ProductEntityDeserializer deserializer = pc.getProductEntityDeserializer();
        if (deserializer != null) {
            result = deserializer.findProduct(connection, item);
        } else {
            try {
                result = (ProductEntity) pc.getMainClass().newInstance();
            } catch (Exception e) {
                log.error("CreateProduct " + discriminator, e);
                throw new SQLException(e);
            }
        }
        if (result != null) {
            result.setProductConfig(pc);
        }
        return result;
    }

    public static ProductTileEntity processTileProduct(ResultSet rs) throws SQLException {
        ProductTileEntity result = new ProductTileEntity();
        // Every row overwrites the same entity, so the last row's values win. With no rows, an
        // empty entity is returned.
        while (rs.next()) {
            result.setItem(rs.getString("item"))
                    .setName(rs.getString("name"))
                    .setAmount(BigDecimalConverter.convertDoubleToLong(rs.getDouble("precision"), 3))
                    .setRemoteId(rs.getString("remote_id"))
                    .setUrl(rs.getString("url"))
                    .setImageContent(rs.getString("image_content"));
        }
        return result;
    }
}
