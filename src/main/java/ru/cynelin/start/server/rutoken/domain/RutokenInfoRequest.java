/*
 * Request with no fields of its own, sent to rutoken/info with basic authentication.
 */
package ru.cynelin.start.server.rutoken.domain;

import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;

public class RutokenInfoRequest extends BasicAuthRequest<RutokenInfoResponse> {
	public RutokenInfoRequest() {
		super(RutokenInfoResponse.class, "rutoken/info");
	}
}
