/*
 * Builds a request to the hub's registration URL that expects a DocumentResponse. The data is
 * built from the RegistrationEntity while the constructor runs.
 */
package ru.cynelin.start.server.hub.domain.documents.registration;

import java.util.UUID;

import ru.vallera.pos.registration.RegistrationEntity;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.domain.documents.DocumentResponse;

public class RegistrationRequest extends BaseRequest<DocumentResponse> {

	public RegistrationRequest(UUID instanceId, RegistrationEntity registrationEntity) {
		super(DocumentResponse.class, HubMethodMapping.REGISTRATION.getUrl(),
				instanceId, new RegistrationRequestData(registrationEntity));
	}

	/**
	 * Narrows the return type; the cast holds because the constructor always passes a
	 * RegistrationRequestData.
	 */
	@Override
	public RegistrationRequestData getData() {
		return (RegistrationRequestData) super.getData();
	}
}
