package ru.vallera.viki.core.scenarios.settings.ofd;

import ru.vallera.viki.core.base.UIVoidResultScenario;

/**
 * <p>Селект торгового и фискального сервера и связанных РНМ (без ОФД).</p>
 *
 */
public interface RegistrationSettingsScenario extends UIVoidResultScenario<Boolean> {
}
