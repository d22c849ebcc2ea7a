package ru.vallera.viki.touch.scenarios.purchase.products;

import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.SearchProductByItemScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductParams;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;

/**
 * Loads the catalog product of an item (a tile, a search result). An item missing from the catalog
 * goes to the not-found scenario, whose product (if any) is the result.
 */
public class SearchProductByItemScenarioImpl implements SearchProductByItemScenario {

    private CatalogService catalog;

    @Use
    private NotFoundProductScenario notFoundProductScenario;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(CatalogService.class, it -> catalog = it);
    }

    @Override
    public void executeSynced(String item) {
        ProductEntity product = catalog.getGoodsByItem(item);
        if (product != null) {
            completeScenario(product);
        } else {
            completeScenario(notFoundProductScenario.runWith(NotFoundProductParams.byItem(item)).orElse(null));
        }
    }
}
