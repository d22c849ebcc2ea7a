/*
 * Parses the scales' name reply (code 0x21) into a numeric id and a text name.
 */
package ru.vallera.pos.scales.massak.protocol100.commands.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Ответ весов на запрос их наименования и версии прошивки
 */
public class GetNameResponse extends Response {

	private final String name;
	private final int scalesId;

	public GetNameResponse(byte[] packet) {
		super(packet, (byte) 0x21);

		// The id is the four little-endian bytes right after the reply code byte at offset 5.
		scalesId = ByteBuffer.wrap(Arrays.copyOfRange(packet, 6, 10)).order(ByteOrder.LITTLE_ENDIAN).getInt();
		// The rest up to the CRC is CP1251 text; a blank name becomes null.
		name = StringUtils.trimToNull(new String(Arrays.copyOfRange(packet, 10, packet.length - 2), CP_1251));
	}

	public String getName() {
		return name;
	}

	public int getScalesId() {
		return scalesId;
	}

}
