/*
 * Builds the request body for the ESM code-check endpoint from a single excise barcode plus client
 * info.
 */
package ru.cynelin.start.server.esm.domain;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

import ru.cynelin.domain.BaseRequest;

public class CodesCheckRequest extends BaseRequest<CodesCheckResponse> {
	private final List<String> codes;
	@SuppressWarnings("unused")
	private final ClientInfo clientInfo;

	public CodesCheckRequest(String exciseBarcode, ClientInfo clientInfo) {
		// The path is relative and is resolved against the configured base URL elsewhere.
		super(CodesCheckResponse.class, "api/v1/codes/check");
		// The barcode's UTF-8 bytes are Base64-encoded and stored as the only element of an
		// immutable list. For example, "abc" becomes ["YWJj"].
		this.codes = Collections.singletonList(Base64.encodeBase64String(exciseBarcode.getBytes(StandardCharsets.UTF_8)));
		this.clientInfo = clientInfo;
	}

	public List<String> getCodes() {
		return codes;
	}

}
