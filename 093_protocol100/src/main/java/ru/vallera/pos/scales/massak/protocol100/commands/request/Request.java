/*
 * Builds the byte frames sent to the scales: each constant holds one command byte, and getBytes
 * wraps it and any extra bytes in the header, a length and a checksum.
 */
package ru.vallera.pos.scales.massak.protocol100.commands.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.vallera.pos.scales.massak.protocol100.Commands;
import ru.vallera.pos.scales.massak.protocol100.ScalesUtils;

/**
 * Запросы к весам. Собирает из комманды и параметров массив байт для отправки
 */
public enum Request {
	GET_WEIGHT((byte) 0x23),
	GET_PARAMETERS((byte) 0x75),
	GET_NAME((byte) 0x20),
	SET_ZERO((byte) 0x72),
	TARE((byte) 0xA3);

	private final byte command;
	/**
	 * Enum constants are shared single instances, so bytes set here stay for every later getBytes
	 * on that constant until replaced.
	 */
	private byte[] additionalBytes = new byte[0];

	Request(byte command) {
		this.command = command;
	}

	/**
	 * The frame is the header, then the payload length as a little-endian short, then the payload
	 * (command byte, then extra bytes), then the payload CRC in little-endian order; GET_WEIGHT
	 * with no extras has length 1 and adds 5 bytes after the header.
	 */
	public byte[] getBytes() {
		byte[] commandBytes = ByteBuffer.allocate(1 + additionalBytes.length).put(command).put(additionalBytes).array();
		byte[] crc = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(ScalesUtils.calcCRC(commandBytes)).array();
		return ByteBuffer.allocate(Commands.HEADER.length + 2 + 1 + additionalBytes.length + 2).put(Commands.HEADER)
				.order(ByteOrder.LITTLE_ENDIAN).putShort((short) commandBytes.length).put(commandBytes).put(crc)
				.array();
	}

	public Request setAdditionalBytes(byte[] additionalBytes) {
		this.additionalBytes = additionalBytes;
		return this;
	}

	@Override
	public String toString() {
		return name() + " (" + ScalesUtils.toHex(command) + ")";
	}
}
