package ru.vallera.pos.catalog;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import ru.cynelin.start.catalog.TapData;
import ru.vallera.loyal.product.LoyalProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.egais.TareData;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.pos.egais.rests.EgaisProducer;

/**
 * Declares the catalog operations the point-of-sale side relies on. These cover exact product
 * lookups by item, article and barcode, and pattern searches that return lightweight
 * ProductBaseInfo summaries. They also cover product type configs, alcohol product and producer
 * data, tracking of opened tares per tap, and bulk maintenance such as deleting all products or
 * switching tax.
 */
public interface CatalogService {
    
    ProductEntity getGoodsByItem(String item);

    ProductEntity getGoodsByArticle(String article);

    ProductConfig getProductType(String productType);

    /**
     * Each Like search takes a result limit and a page number alongside the pattern, so large
     * match sets are fetched in slices.
     */
    List<ProductBaseInfo> getGoodsByItemLike(String value, int maxResults, int page);

    List<ProductBaseInfo> getGoodsByBarcodeLike(String value, int maxResults, int page);

    List<ProductBaseInfo> getGoodsByArticleLike(String value, int maxResults, int page);
    
    List<ProductBaseInfo> getGoodsByPrice(Long price, int maxResults, int page);
    
    List<ProductBaseInfo> getGoodsByClass(Class<?> forName, int maxResults, int page);

    List<ProductBaseInfo> getGoodsByNameLike(String value, int maxResults, int page);

    Map<String, ProductConfig> getProductTypes();

    ProductEntity searchProduct(String barcode);

    void setPrice(ProductEntity producEntity);

    ProductEntity getGoodsByBarCode(String barcode);

    List<LoyalProductEntity> getLoyalProductsBatchByItems(List<String> items);

    ProductSpiritsEntity getSpiritsProductByAlcCode(String alcCode);

    List<ProductSpiritsEntity> getSpiritsProductsByAlcCodeLike(String likeAlcCode, int limit);

    List<ProductSpiritsEntity> getSpiritsProductsByNameLike(String likeProductName, int limit);

    ProductEntity processBarcode(String barcode);

    void saveAlcoholProducer(String alcCode, EgaisProducer producer);

    void deleteAllProducts() throws SQLException;

    void updateMeasures();

    TareData insertOpenedTare(PositionEntity position);

    /**
     * Tare tracking is addressed by item and tap number here, by purchase id and tap in
     * getOpenedTare, and by marking code in tareAlreadyOpened.
     */
    void updateOpenedTare(String item, Integer tap, BigDecimal saleAmount);

    TareData getOpenedTare(Long purchaseId, Integer tap);

    boolean tareAlreadyOpened(String markCode);

    /**
     * Stores the marking group the regulator reported for the product.
     */
    void updateProductCrptGroup(String item, CRPTProductGroup group);

    Map<String, List<TapData>> getAllTaps();

    void switchTax22();

}
