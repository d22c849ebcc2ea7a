package ru.cynelin.start.server.update.domain.utm;

import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.semver.Version;
import ru.cynelin.start.server.update.UpdateMethodMapping;
import ru.cynelin.start.server.update.UpdateProduct;

/**
 * Asks for the UTM distributive for the given UTM version. licenseActive is sent only when known.
 */
public class UtmUpdateRequest extends BaseRequest<UtmUpdateResponse> {
	public UtmUpdateRequest(UpdateProduct product, Version version, UUID storeId, Boolean licenseActive) {
		super(UtmUpdateResponse.class, UpdateMethodMapping.UTM.getUrl(product, version), storeId);
		getHeaderParameters().put("uuid", storeId.toString());
		if (licenseActive != null) {
			getHeaderParameters().put("licenseActive", BooleanUtils.toString(licenseActive, "TRUE", "FALSE"));
		}
	}
}
