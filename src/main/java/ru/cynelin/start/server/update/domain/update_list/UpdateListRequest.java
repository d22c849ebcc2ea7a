package ru.cynelin.start.server.update.domain.update_list;

import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.semver.Version;
import ru.cynelin.start.server.update.UpdateMethodMapping;
import ru.cynelin.start.server.update.UpdateProduct;

/**
 * Asks for the patches from the given version to the newest one (without a version: the newest
 * release). licenseActive is sent only when known.
 */
public class UpdateListRequest extends BaseRequest<UpdateListResponse> {
	public UpdateListRequest(UpdateProduct product, UUID storeId) {
		this(product, null, storeId, null);
	}

	public UpdateListRequest(UpdateProduct product, Version currentVersion, UUID storeId, Boolean licenseActive) {
		super(UpdateListResponse.class, UpdateMethodMapping.UPDATE_LIST.getUrl(product, currentVersion), storeId);
		getHeaderParameters().put("uuid", storeId.toString());
		if (licenseActive != null) {
			getHeaderParameters().put("licenseActive", BooleanUtils.toString(licenseActive, "TRUE", "FALSE"));
		}
	}
}
