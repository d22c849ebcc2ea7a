package ru.vallera.viki.core.scenarios.settings.equipment.internet;

import ru.vallera.viki.core.base.UIVoidResultScenario;
import ru.vallera.viki.core.events.DeleteEventListener;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.cynelin.internet.InternetBankPlugin;

/**
 * <p>Редактирование интернет-банка.</p>
 *
 */
public interface EditInternetBankScenario extends UIVoidResultScenario<InternetBankPlugin>, CommonSettingsScenario, DeleteEventListener {
}
