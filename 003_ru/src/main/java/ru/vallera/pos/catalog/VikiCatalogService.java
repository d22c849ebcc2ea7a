/*
 * Declares the catalog lookups and alcohol sale-restriction upkeep for the point of sale. Exact
 * searches by item, article or barcode return one ProductEntity, while the Like and price searches
 * return ProductBaseInfo lists capped by maxCount. Restriction edits come in two kinds:
 * BaseAlcoholRestriction values are updated or deleted, and VikiSaleRestriction values are
 * created, updated or deleted as time restrictions.
 */
package ru.vallera.pos.catalog;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import ru.vallera.viki.settings.AbstractRestriction;
import ru.vallera.viki.settings.BaseAlcoholRestriction;
import ru.vallera.viki.settings.VikiSaleRestriction;

public interface VikiCatalogService {
    void start();

    List<Long> getTilesCountList();

    long getTilesWithImagesCount();

    Map<String, String> getRestrictionsMap();

    List<ProductBaseInfo> getGoodsByClass(Class productClass, int maxCount);

    ProductEntity getGoodsByItem(String code);

    ProductEntity getGoodsByArticle(String article);

    ProductEntity getGoodsByBarcode(String barcode);

    List<ProductBaseInfo> getGoodsByPrice(Long price, int maxCount);

    List<ProductBaseInfo> getGoodsByItemLike(String code, int maxCount);

    List<ProductBaseInfo> getGoodsByBarcodeLike(String barcode, int maxCount);

    List<ProductBaseInfo> getGoodsByArticleLike(String article, int maxCount);

    List<ProductBaseInfo> getGoodsByNameLike(String name, int maxCount);

    /**
     * Takes one free query string instead of a named key and yields a single ProductEntity, like
     * the exact lookups.
     */
    ProductEntity searchProduct(String query);

    List<AbstractRestriction> getAlcoholTimeRestrictions();
    
    void updateRestriction(BaseAlcoholRestriction restriction);

    void deleteRestriction(BaseAlcoholRestriction restriction);

    void deleteAlcoholTimeRestriction(VikiSaleRestriction restriction);

    void createOrUpdateAlcoholTimeRestriction(VikiSaleRestriction restriction);

    /**
     * Replaces the touch tiles with those of the file; with move the file is first taken out of its folder into the
     * import folder.
     */
    void importTiles(Path path, boolean move);
}
