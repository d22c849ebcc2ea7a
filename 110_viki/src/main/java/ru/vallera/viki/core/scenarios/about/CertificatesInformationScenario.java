package ru.vallera.viki.core.scenarios.about;

import java.util.List;

import ru.vallera.viki.core.base.UIVoidResultScenario;
import ru.cynelin.edo.Certificate;

/**
 * Сценарий для экрана О программе: информация о сертификатах
 */
public interface CertificatesInformationScenario extends UIVoidResultScenario<List<Certificate>>, CommonSettingsScenario {
}
