/*
 * UTM download type: a UIScenario typed with UtmUpdateResponseData and a file Path.
 */
package ru.vallera.viki.core.scenarios.settings.alcohol.utm;

import java.nio.file.Path;
import ru.cynelin.start.server.update.domain.utm.UtmUpdateResponseData;
import ru.vallera.viki.core.base.UIScenario;

public interface UtmDownloadScenario extends UIScenario<UtmUpdateResponseData, Path> {
}
