package ru.vallera.pos.scales.massak.protocol100.commands.response;

/**
 * Ответ весов на установку тары
 */
public class SetTareResponse extends Response {
	public SetTareResponse(byte[] packet) {
		// Expects reply code 0x12, which differs from the 0xA3 tare request code.
		super(packet, (byte) 0x12);
	}

}
