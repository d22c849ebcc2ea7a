/*
 * Request whose credentials travel only in a header. The header is rebuilt every time either
 * credential is set, so it always matches the latest login and password pair.
 */
package ru.cynelin.start.server.kabinet.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import ru.cynelin.domain.BaseRequest;

/**
 * A request sent with HTTP basic authentication: login and password go into its Authorization
 * header, not into the body.
 */
public class BasicAuthRequest<T> extends BaseRequest<T> {
	@JsonIgnore
	private String login;
	@JsonIgnore
	private String password;

	public BasicAuthRequest(Class<T> type, String url) {
		super(type, url);
	}

	public BasicAuthRequest(Class<T> type, String url, UUID uuid) {
		super(type, url, uuid);
	}

	public BasicAuthRequest<T> setLogin(String login) {
		this.login = login;
		updateAuthorization();
		return this;
	}

	public BasicAuthRequest<T> setPassword(String password) {
		this.password = password;
		updateAuthorization();
		return this;
	}

	private void updateAuthorization() {
		// A null part counts as empty: login user with no password is encoded from "user:", giving
		// Basic dXNlcjo=.
		String credentials = (login == null ? "" : login) + ":" + (password == null ? "" : password);
		// Overwrites the header written by the earlier setter, so calling both setters leaves one
		// header built from the final pair.
		getHeaderParameters().put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}
}
