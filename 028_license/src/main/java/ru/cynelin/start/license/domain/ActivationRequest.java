/*
 * Request body for the POS activation endpoint. It is built from the short key, the fiscal
 * printer's factory number and INN, the device model, and the shop KPP and EGAIS owner id taken
 * from settings. Only licenses the printer reports as activated are sent as services, each with
 * its code and expiry date, so none activated gives an empty list. The bearer token travels as an
 * Authorization header.
 */
package ru.cynelin.start.license.domain;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.domain.cash_info.Service;

public class ActivationRequest extends BaseRequest<ActivationResponse> {

    private static final long serialVersionUID = -6679879709862238573L;

    private final String shortKey;
    private final String serialNumber;
    private final String model;
    private final String inn;
    private final String kpp;

    /**
     * The constructor never sets these two fields or vetisId, so they stay null in the request.
     */
    private Long kabinetDepartmentId;
    private Long organizationId;

    private String vetisId;
    private final String fsrarId;

    private final List<Service> services;

    public ActivationRequest(String token, UUID uuid, String shortKey, FiscalPrinterInfo fpInfo) {
        super(ActivationResponse.class, "licenses/v1/activate/pos", uuid);
        this.shortKey = shortKey;
        this.serialNumber = fpInfo.getFactoryNumber();
        // The model is the name of the device enum constant from DeviceInfo, not a field of the
        // printer info.
        this.model = DeviceInfo.getInfo().getVikiDevice().name();
        this.inn = fpInfo.getINN();

        this.kpp = SettingsManager.getSettings(CashSettings.class).getShopKPP();
        this.fsrarId = SettingsManager.getSettings(EgaisSettings.class).getOwnerId();

        this.services = fpInfo.getLicenses().values().stream()
                .filter(LicenseInfo::isActivated)
                .map(e -> new Service(e.getCode(), e.getExpireDate()))
                .collect(Collectors.toList());

        getHeaderParameters().put("Authorization", "Bearer " + token);
    }
}
