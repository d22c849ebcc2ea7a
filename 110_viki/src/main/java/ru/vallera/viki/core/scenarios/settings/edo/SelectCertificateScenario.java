package ru.vallera.viki.core.scenarios.settings.edo;

import ru.vallera.viki.core.base.UIScenario;
import ru.cynelin.edo.Certificate;

/**
 * <p>Подменю с доступными сертификатами.</p>
 *
 */
public interface SelectCertificateScenario extends UIScenario<SelectCertificateParam, Certificate> {
}
