/*
 * A UIVoidResultScenario over RemoteUpdateParameters; declares no members.
 */
package ru.vallera.viki.core.scenarios.settings.update;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface DownloadAndUpdateScenario extends UIVoidResultScenario<RemoteUpdateParameters> {
}
