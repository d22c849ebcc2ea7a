/*
 * Checks every reply frame before a subclass reads its fields from offset 6 on: size, declared
 * length, CRC, then the reply code. Frame-level faults raise MassaKException with the reconnect
 * flag set, while error replies from the scales do not. The stored dataLength lets subclasses tell
 * optional trailing fields apart.
 */
package ru.vallera.pos.scales.massak.protocol100.commands.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import ru.vallera.pos.scales.exception.ScalesErrorException;
import ru.vallera.pos.scales.massak.protocol100.Commands;
import ru.vallera.pos.scales.massak.protocol100.ScalesUtils;
import ru.vallera.pos.scales.massak.protocol100.commands.exceptions.CommandNotSupportedException;
import ru.vallera.pos.scales.massak.protocol100.commands.exceptions.MassaKException;

/**
 * Общий класс ответов от весов. Выполняет проверки правильности полученного массива байт
 */
public class Response {

	static final Charset CP_1251 = Charset.forName("CP1251");
	/**
	 * Count of bytes in the reply code plus the data, as read from the frame.
	 */
	final short dataLength;

	/**
	 * @param command Ожидаемый код команды
	 */
	Response(byte[] packet, byte command) {
		// команда заголовок(3), длина(2), код(1), данные(?), crc(2)
		if (packet.length < 8) {
			throw new MassaKException("Неверная длина пакета", true);
		}

		dataLength = ByteBuffer.wrap(Arrays.copyOfRange(packet, 3, 5)).order(ByteOrder.LITTLE_ENDIAN).getShort();

		// For a minimal 8-byte packet, 8 - 3 - 2 - 2 gives 1, so the declared length must be 1,
		// covering the code byte alone.
		if ((packet.length - Commands.HEADER.length - 2 - 2) != dataLength) {
			throw new MassaKException("Неверная длина пакета", true);
		}

		// The CRC covers the code and the data, not the header or the length.
		byte[] data = Arrays.copyOfRange(packet, 5, packet.length - 2);
		short crc = ByteBuffer.wrap(Arrays.copyOfRange(packet, packet.length - 2, packet.length)).order(ByteOrder.LITTLE_ENDIAN).getShort();

		if (ScalesUtils.calcCRC(data) != crc) {
			throw new MassaKException("Неверная контрольная сумма", true);
		}

		// Reply codes 0x15, 0xf0 and 0x28 are failure replies and are checked before the expected
		// code, so they never reach the mismatch message.
		byte command_ = Arrays.copyOfRange(packet, 5, 6)[0];
		if (command_ == 0x15) {
			throw new MassaKException("Невозможно установить тару");
		}
		if (command_ == (byte) 0xf0) {
			throw new CommandNotSupportedException();
		}
		if (command_ == 0x28) {
			// The byte after 0x28 is the error code; codes not listed in ScalesError get a generic
			// text that shows the code in hex.
			byte errorCode = Arrays.copyOfRange(packet, 6, 7)[0];
			throw new ScalesErrorException(
					ScalesError.fromErrorCode(errorCode)
							.map(ScalesError::getDescription)
							.orElse("Неизвестная ошибка (Код: " + ScalesUtils.toHex(errorCode) + ")")
			);
		}

		if (command_ != command) {
			throw new MassaKException("Неверный номер команды в ответе. Ожидался " + ScalesUtils.toHex(command) + ", а получен " + ScalesUtils.toHex(command_));
		}
	}
}
