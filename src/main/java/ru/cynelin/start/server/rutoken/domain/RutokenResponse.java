package ru.cynelin.start.server.rutoken.domain;

import ru.cynelin.start.server.crpt.domain.BaseResponse;

/**
 * The answer of a remote Rutoken to a sign or decrypt request: the resulting bytes.
 */
public class RutokenResponse extends BaseResponse {
	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public RutokenResponse setData(byte[] data) {
		this.data = data;
		return this;
	}
}
