/*
 * Remote UTM install type: a UIVoidResultScenario over UtmUpdateResponseData, adding no members.
 */
package ru.vallera.viki.core.scenarios.settings.alcohol.utm;

import ru.cynelin.start.server.update.domain.utm.UtmUpdateResponseData;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface UtmInstallRemoteScenario extends UIVoidResultScenario<UtmUpdateResponseData> {
}
