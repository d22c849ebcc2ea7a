package ru.vallera.pos.scales.massak.protocol100.commands.response;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Ответ весов на запрос текущих данных
 */
public class GetWeightResponse extends Response {

	private final BigDecimal weight;
	private final WeightType weightType;
	private final boolean stable;
	private final boolean tare;
	private final BigDecimal tareWeight;
	private final boolean zero;

	public GetWeightResponse(byte[] packet) {
		super(packet, (byte) 0x24);
		// Raw weight is a little-endian int at bytes 6..9, counted in the units given by byte 10.
		weight = BigDecimal.valueOf(ByteBuffer.wrap(Arrays.copyOfRange(packet, 6, 10)).order(ByteOrder.LITTLE_ENDIAN).getInt());
		weightType = WeightType.fromId(Arrays.copyOfRange(packet, 10, 11)[0]);
		// Each flag is true only when its byte equals 1. Any other value counts as false.
		stable = Arrays.copyOfRange(packet, 11, 12)[0] == 1;
		tare = Arrays.copyOfRange(packet, 12, 13)[0] == 1;
		zero = Arrays.copyOfRange(packet, 13, 14)[0] == 1;
		// Tare weight is present only when dataLength is 13: code 1, weight 4, unit and three
		// flags 4, tare 4. Otherwise it is zero.
		tareWeight = dataLength == 13 ? BigDecimal.valueOf(ByteBuffer.wrap(Arrays.copyOfRange(packet, 14, 18)).order(ByteOrder.LITTLE_ENDIAN).getInt()) : BigDecimal.ZERO;
	}

	/**
	 * Возвращает вес в граммах
	 * @return вес
	 */
	public int getWeight() {
		// Raw value times the unit factor, truncated toward zero. For example, raw 1234 in 100 mg
		// units gives 123.4, which becomes 123 g.
		return weight.multiply(weightType.getFactor()).intValue();
	}

	/**
	 * Возвращает признак наличия тары
	 * @return результат проверки наличия тары
	 */
	public boolean isTare() {
		return tare;
	}

	/**
	 * Возвращает признак нулевого веса
	 * @return результат проверки нулевого веса
	 */
	public boolean isZero() {
		return zero;
	}

	/**
	 * Возвращает вес тары в граммах
	 * @return вес тары
	 */
	public int getTareWeight() {
		// Uses the same unit byte as the weight.
		return tareWeight.multiply(weightType.getFactor()).intValue();
	}

	/**
	 * Возвращает признак, что вес стабилизировался
	 * @return результат проверки стабилизации веса
	 */
	public boolean isStable() {
		return stable;
	}
}
