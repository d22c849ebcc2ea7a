/*
 * Binds UIScenario to a List of ProductMeta and a single ProductMeta, adding no members.
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import java.util.List;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.vallera.viki.core.base.UIScenario;

public interface SelectKabinetProductScenario extends UIScenario<List<ProductMeta>, ProductMeta> {
}
