/*
 * Builds an update-check request whose URL comes from the product and current version, sending the
 * store id and license state as headers.
 */
package ru.cynelin.start.server.update.domain.notification;

import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.semver.Version;
import ru.cynelin.start.server.update.UpdateMethodMapping;
import ru.cynelin.start.server.update.UpdateProduct;

public class UpdateNotificationRequest extends BaseRequest<UpdateNotificationResponse> {
    public UpdateNotificationRequest(UpdateProduct product, Version currentVersion, UUID storeId, boolean licenseActive) {
        super(UpdateNotificationResponse.class, UpdateMethodMapping.CHECK.getUrl(product, currentVersion), storeId);
        // storeId must not be null, since toString is called on it here.
        getHeaderParameters().put("uuid", storeId.toString());
        // Sends the flag as uppercase TRUE or FALSE.
        getHeaderParameters().put("licenseActive", BooleanUtils.toString(licenseActive, "TRUE", "FALSE"));
    }
}
