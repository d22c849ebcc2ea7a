package ru.vallera.pos.scales.massak.protocol100.commands.response;

/**
 * Ответ весов на установку нуля
 */
public class SetZeroResponse extends Response {

	public SetZeroResponse(byte[] packet) {
		// Expects reply code 0x27, which differs from the 0x72 zero request code.
		super(packet, (byte) 0x27);
	}
}
