/*
 * Pairs the status from UpdateBaseResponse with the newest-version data; getters only, no setters.
 */
package ru.cynelin.start.server.update.domain.notification;

import ru.cynelin.start.server.update.domain.UpdateBaseResponse;
import ru.cynelin.start.server.update.domain.UpdateResponseData;

public class UpdateNotificationResponse extends UpdateBaseResponse {
	private UpdateResponseData data;

	public UpdateResponseData getData() {
		return data;
	}
}
