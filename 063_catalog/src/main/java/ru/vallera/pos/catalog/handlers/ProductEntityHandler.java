/*
 * Turns JDBC result sets from catalog queries into product objects. One product spans several
 * rows, because each joined price and barcode row repeats the product columns. The public process
 * methods walk the rows and build each product once, from its first row, through createProduct and
 * fillProductFields. Every row then goes to addPrice and addBarcode, which use id sets to skip
 * repeats. createProduct picks the product class by the discriminator column through the
 * CatalogService, which is cached lazily in a static field that addPrice also reads, so a product
 * must be created before its prices are added.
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
     * Filled lazily by getCatalogService on the first createProduct call; addPrice reads it
     * directly, so it is non-null there only because every caller creates a product before adding
     * prices.
     */
    private static CatalogService catalog;

    public static List<ProductSpiritsEntity> processProductSpirits(ResultSet rs) throws SQLException {
        // Products are keyed by item, so rows repeating an item add barcodes to one entity; the
        // returned list follows HashMap order, not row order.
        Map<String, ProductSpiritsEntity> result = new HashMap<>();
        Set<String> barcodes = new HashSet<>();
        while (rs.next()) {
            // If building fails the lambda returns null, which computeIfAbsent does not store, so
            // a later row with the same item tries again.
            ProductSpiritsEntity product = result.computeIfAbsent(rs.getString("item"), i -> {
                try {
                    // A null alc_code array gives an empty set; otherwise the array is copied into
                    // a set, dropping repeated codes.
                    ProductSpiritsEntity p = new ProductSpiritsEntity()
                            .setAlcCodes(rs.getArray("alc_code") == null
                                    ? new HashSet<>()
                                    : (Stream.of((String[]) rs.getArray("alc_code").getArray())
                                    .collect(Collectors.toSet())))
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
            String barcode;
            // The barcode set is shared by all items, so a barcode that appears on rows of two
            // items is attached only to the first item read.
            if (product == null || (barcode = rs.getString("barcode")) == null || !barcodes.add(barcode)) {
                continue;
            }
            product.getBarcodes().add(new BarcodeEntity(barcode));
        }
        return new ArrayList<>(result.values());
    }

    public static List<ProductEntity> processProducts(Connection connection, ResultSet rs) throws SQLException {
        // Keyed by item, so rows may arrive in any order; the price and barcode sets span all
        // items, so an id repeated across items counts only for the first.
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
                } catch (SQLException e) {
                    // An SQLException, including a failed instantiation wrapped by createProduct,
                    // is dropped here; the null is not stored, so the next row of the same item
                    // retries.
                    return null;
                }
            });
            // Items with no matching product type are skipped row by row rather than ending the
            // read.
            if (product == null) {
                continue;
            }
            addPrice(rs, product, priceIds);
            addBarcode(rs, product, barcodeIds);
        }
        return new ArrayList<>(result.values());
    }
    
    /**
     * Метод для создания объекта из выборки БД
     */
    public static ProductEntity processProductEntity(Connection connection, ResultSet rs,
            Function<String, ProductEntity> getParent) throws SQLException {
        // All rows are treated as one product: only the first row's item, fields and parent_item
        // are used, and later rows add only prices and barcodes.
        ProductEntity product = null;
        String parentItem = null;
        Set<Long> priceIds = new HashSet<>();
        Set<String> barcodeIds = new HashSet<>();
        while(rs.next()) {
            String item = rs.getString("item");
            if (product == null) {
                product = createProduct(connection, rs.getString("discriminator"), item);
                if (product == null) {
                    // An unknown type stops reading and the method returns null, since parentItem
                    // stays null and addArticle accepts a null product.
                    break;
                }
                fillProductFields(rs, product, item);

                parentItem = rs.getString("parent_item");
            }
            addPrice(rs, product, priceIds);
            addBarcode(rs, product, barcodeIds);
        }

        // The parent is resolved after the loop through the caller's function and is left unset
        // when that function returns null.
        if (parentItem != null) {
            ProductEntity parentProduct = getParent.apply(parentItem);
            if (parentProduct != null) {
                product.setParent(parentProduct);
            }
        }

        // Runs last so that barcodes from every row are present before the article is chosen.
        addArticle(product);
        return product;
    }

    private static void addBarcode(ResultSet rs, ProductEntity product, Set<String> barcodeIds) throws SQLException {
        String barcodeId = rs.getString("barcode");
        // Repeats are detected by the barcode string alone, so a later row with the same barcode
        // but another type or count is ignored.
        if (barcodeId != null && barcodeIds.add(barcodeId)) {
            product.getBarcodes().add(getBarcode(rs));
        }
    }

    private static void addArticle(ProductEntity product) {
        // The first barcode flagged as article wins, in the iteration order of the barcodes
        // collection.
        if (product != null && product.getBarcodes() != null) {
            for (BarcodeEntity barCode : product.getBarcodes()) {
                if (barCode.isArticle()) {
                    product.setArticle(barCode.getBarCode());
                    break;
                }
            }
        }
    }

    public static Collection<? extends ProductEntity> processProductEntities(Connection connection, ResultSet rs) throws SQLException {
        List<ProductEntity> result = new ArrayList<>();
        ProductEntity product = null;
        Set<Long> priceIds = new HashSet<>();
        Set<String> barcodeIds = new HashSet<>();
        // Rows must have each item's rows adjacent, because a new product starts whenever item
        // differs from the previous row; items A, B, A would give two A products.
        String prevItem = null;
        while (rs.next()) {
            String item = rs.getString("item");
            if (!StringUtils.equals(item, prevItem)) {
                prevItem = item;
                product = createProduct(connection, rs.getString("discriminator"), item);
                if (product == null) {
                    // An unknown type ends the whole read, returning only the products built so
                    // far.
                    break;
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

    private static void addPrice(ResultSet rs, ProductEntity product, Set<Long> priceIds) throws SQLException {
        // The id column identifies the price row; a row seen before, for example because several
        // barcode rows repeat one price, adds nothing.
        long priceId = rs.getLong("id");
        if (priceIds.add(priceId)) {
            PriceEntity price = PriceEntityHandler.getPrice(rs);
            price.setProduct(product);
            product.getPrices().add(price);
            // The service is notified after each added price, with the whole product.
            catalog.setPrice(product);
        }
    }

    private static BarcodeEntity getBarcode(ResultSet rs) throws SQLException {
        // Tobacco products get a fixed ratio of 1000 regardless of the count column, and every
        // barcode starts with count 0.
        return new BarcodeEntity()
            .setBarCode(rs.getString("barcode"))
            .setRatio(StringUtils.equalsIgnoreCase("ProductTobaccoEntity", rs.getString("discriminator")) ? 1000L : rs.getLong("count"))
            .setCount(0L)
            .setType(rs.getString("type"));
    }

    /** Заполняет поля продукта */
    private static void fillProductFields(ResultSet rs, ProductEntity product, String item) throws SQLException {

        // In this chain setExcise runs before the argument of setGoodsAttribute is evaluated, so
        // isExcise sees the new value and an excise product always gets EXCISE_PRODUCT, ignoring
        // goods_attribute.
        product.setItem(item)
                .setDiscriminator(rs.getString("discriminator"))
                .setMeasure(MeasureEntityCache.getMeasure(rs.getString("measure_code")))
                .setName(rs.getString("product_name"))
                .setShortName(rs.getString("short_name"))
                .setSortOrder(rs.getInt("sort_order"))
                .setTax(Tax.getById(rs.getInt("tax")))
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
                //Заполняем только для маркированных товаров, иначе null
                .setPartialContent(rs.getBoolean("marked") ? rs.getObject("partial_content", Integer.class) : null)
                .setAdditionalInfo(rs.getString("additional_info"))
                .setCrptProductGroup(CRPTProductGroup.ofName(rs.getString("crpt_product_group")))
                .setMinAge(rs.getObject("min_age", Integer.class));
        // Stored as a long in hundredths: 12345 becomes 123.45 at scale 2, and a SQL NULL leaves
        // the price null.
        Long minRetailPrice = rs.getObject("min_retail_price", Long.class);
        product.setMinRetailPrice(minRetailPrice != null
                ? BigDecimal.valueOf(minRetailPrice).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                : null);
    }

    private static CatalogService getCatalogService() {
        // Fetched from the bundle manager on first use and cached in the static field.
        if (catalog == null) {
            catalog = VikiBundleManager.getBean(CatalogService.class);
        }
        return catalog;
    }

    private static ProductEntity createProduct(Connection connection, String discriminator, String item) throws SQLException {
        // The discriminator selects a ProductConfig; null means no registered type, which the
        // callers treat as skip or stop.
        ProductConfig pc = getCatalogService().getProductType(discriminator);
        if (pc == null) {
            log.error("No suitable plugin found for {} product", discriminator);
            return null;
        }

        ProductEntityDeserializer deserializer = pc.getProductEntityDeserializer();
        ProductEntity result;
        // With a deserializer the product is loaded through the connection by item and may come
        // back null; otherwise the config's main class is built with its no-argument constructor,
        // and any failure becomes an SQLException.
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

        // The config is attached only to a non-null product, so callers can keep relying on their
        // null checks.
        if (result != null) {
            result.setProductConfig(pc);
        }
        return result;
    }

    public static ProductTileEntity processTileProduct(ResultSet rs) throws SQLException {
        ProductTileEntity result = new ProductTileEntity();
        // Each row overwrites the same entity, so the result carries the last row's values, and an
        // empty result set gives an entity with no fields set.
        while(rs.next()) {
            result
            .setItem(rs.getString("item"))
            .setName(rs.getString("name"))
            .setAmount(BigDecimalConverter.convertDoubleToLong(rs.getDouble("precision"), 3))
            .setRemoteId(rs.getString("remote_id"))
            .setUrl(rs.getString("url"))
            .setImageContent(rs.getString("image_content"));
        }
        return result;
    }
}
