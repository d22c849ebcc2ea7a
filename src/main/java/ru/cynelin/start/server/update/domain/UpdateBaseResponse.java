package ru.cynelin.start.server.update.domain;

/**
 * Base of the update server's responses: a nonzero status marks a failed request.
 */
public class UpdateBaseResponse {
	private int status;

	public int getStatus() {
		return status;
	}
}
