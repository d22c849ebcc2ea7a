/*
 * UIVoidParametersScenario producing a RefundSearchResult; it declares no members.
 */
package ru.vallera.viki.core.scenarios.purchase.refund;

import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface RefundSearchParameters extends UIVoidParametersScenario<RefundSearchResult> {

}
