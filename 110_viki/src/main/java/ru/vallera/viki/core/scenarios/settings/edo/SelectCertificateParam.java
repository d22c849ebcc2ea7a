package ru.vallera.viki.core.scenarios.settings.edo;

import java.util.List;

import ru.vallera.viki.lang.V;
import ru.cynelin.edo.Certificate;

/**
 * <p>Список сертификатов для выбора.</p>
 *
 */
public class SelectCertificateParam {

    /**
     * Перечень доступных сертификатов.
     */
    private final List<Certificate> certificates;

    /**
     * Выбранный сертификат.
     */
    private final Certificate selected;

    /**
     * Заголовок кнопки подтверждения.
     */
    private String confirmCaption = V.L("Common.Buttons.Save");

    /**
     * @param certificates возможные сертификаты
     * @param selected     выбранный сертификат
     */
    public SelectCertificateParam(List<Certificate> certificates, Certificate selected) {
        // The list and the selection are stored as given. The selection may be null when no
        // certificate is chosen.
        this.certificates = certificates;
        this.selected = selected;
    }

    /**
     * @return перечень доступных сертификатов
     */
    public List<Certificate> getCertificates() {
        return certificates;
    }

    /**
     * @return выбранный сертификат
     */
    public Certificate getSelected() {
        return selected;
    }

    /**
     * @return серийный номер выбранного сертификата
     */
    public String getSelectedSerialNumber() {
        // With no selection this returns null instead of throwing. getInfo() is not checked, so a
        // selected certificate must carry its info.
        return selected != null ? selected.getInfo().getSerialNumber() : null;
    }

    /**
     * @param confirmCaption заголовок кнопки подтверждения
     * @return параметры выбора сертификата
     */
    public SelectCertificateParam setConfirmCaption(String confirmCaption) {
        // Overrides the default "Common.Buttons.Save" caption and returns the same parameters for
        // chaining.
        this.confirmCaption = confirmCaption;
        return this;
    }

    /**
     * @return заголовок кнопки подтверждения
     */
    public String getConfirmCaption() {
        return confirmCaption;
    }
}
