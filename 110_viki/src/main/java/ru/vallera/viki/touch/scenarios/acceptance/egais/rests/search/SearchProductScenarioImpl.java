/*
 * Resolves a single product for an alc code. It first searches the EGAIS rests by rests type, alc
 * code and form 2. If there is no match, it looks up the catalog, treating the alc code as an item
 * code, and converts a spirits product into a SearchProductResultItem. When neither source yields
 * a result, or the rests lookup throws, it runs the matching error scenario and returns null, so
 * callers must handle a null result.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.search;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisRestsDAO;
import ru.vallera.pos.egais.rests.EgaisUnitType;
import ru.vallera.pos.egais.rests.SearchProductResultItem;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.SearchProductParam;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.SearchProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.ErrorOnAddProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductParams;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;

public class SearchProductScenarioImpl implements SearchProductScenario {
    private static final Logger log = LoggerFactory.getLogger(SearchProductScenarioImpl.class);
    private EgaisRestsDAO rests;
    private StartCatalogService catalog;
    @Use
    private NotFoundProductScenario notFoundProductScenario;
    @Use
    private ErrorOnAddProductScenario errorOnAddProductScenario;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, it -> rests = it.getRestsDAO());
        VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, it -> catalog = it);
    }

    @Override
    public SearchProductResultItem execute(SearchProductParam searchParam) {
        String alcCode = searchParam.getAlcCode();
        List<SearchProductResultItem> items;
        try {
            // A failure here is kept apart from an empty result: it shows the add-product error
            // rather than the not-found screen.
            items = rests.searchByAlcCode(searchParam.getRestsType(), alcCode, searchParam.getForm2());
        } catch (Exception e) {
            log.error("Unable to search product with {} alcCode", alcCode, e);
            errorOnAddProductScenario.run();
            return null;
        }
        if (CollectionUtils.isNotEmpty(items)) {
            // When there are several matches, only the first is used.
            return items.get(0);
        }
        // The alc code doubles as the catalog item key for the fallback.
        var product = catalog.getGoodsByItem(alcCode);
        if (product instanceof ProductSpiritsEntity) {
            var alcohol = (ProductSpiritsEntity) product;
            var sr = new SearchProductResultItem();
            sr.setAlcCode(alcohol.getAlcCode());
            sr.setVCode(alcohol.getAlcTypeCode().getAlcTypeCode());
            sr.setFullName(product.getName());
            sr.setAlcVolume(BigDecimal.valueOf(alcohol.getAlcoholicContent().doubleValue()));
            // Follows the same rule as the rests search screen: volume 0 means unpacked with zero
            // capacity; any other volume means packed, with the volume as capacity.
            if (alcohol.getVolume() == 0) {
                sr.setUnitType(EgaisUnitType.UNPACKED);
                sr.setCapacity(BigDecimal.ZERO);
            } else {
                sr.setUnitType(EgaisUnitType.PACKED);
                sr.setCapacity(BigDecimal.valueOf(alcohol.getVolume()));
            }
            sr.setProducer(EgaisProducer.of(alcohol.getProducer()));
            return sr;
        }
        // Reached both when the catalog has no such item and when it holds a product that is not a
        // spirits product.
        log.error("Unable to search product with {} item. Result is empty", alcCode);
        notFoundProductScenario.executeSynced(NotFoundProductParams.byItem(alcCode));
        return null;
    }
}
