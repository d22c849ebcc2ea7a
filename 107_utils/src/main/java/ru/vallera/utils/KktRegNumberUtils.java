/*
 * Builds, checks and formats 16-digit registration numbers. The first 10 digits are cashNum padded
 * with zeros, and the last 6 are a CRC-16 of those digits together with the zero-padded innNum and
 * factoryNum. generateRegNumber and isRegNumberValid pad and hash the same way through
 * calculateCrc16, so a number made by the first passes the second for the same inputs.
 * formatRegNumber groups the result in fours.
 */
package ru.vallera.utils;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KktRegNumberUtils {
	private static final Logger log = LoggerFactory.getLogger(KktRegNumberUtils.class);

	private static final int CRC_INITIAL_VALUE = 0xFFFF;
	private static final int CRC_POLYNOMIAL_COEFFICIENT = 0x1021;
	/**
	 * Splits after every fourth character, because \G anchors the lookbehind at the previous
	 * split: "1234567890" gives "1234", "5678" and "90".
	 */
	private static final Pattern REG_NUMBER_PATTERN = Pattern.compile("(?<=\\G.{4})");

	public static String formatRegNumber(String text) {
		String reg = StringUtils.trimToNull(StringUtils.deleteWhitespace(text));
		return reg == null ? null : String.join(" ", REG_NUMBER_PATTERN.split(reg));
	}

	public static String generateRegNumber(String cashNum, String innNum, String factoryNum) {
		log.debug("Generate registration number with params: cashNum = {}, innNum = {}, factoryNum = {}", cashNum, innNum, factoryNum);
		cashNum = StringUtils.trimToNull(cashNum);
		innNum = StringUtils.trimToNull(innNum);
		factoryNum = StringUtils.trimToNull(factoryNum);

		if (cashNum == null || cashNum.length() > 10 || innNum == null || innNum.length() > 12 || factoryNum == null || factoryNum.length() > 20) {
			throw new IllegalArgumentException("Неверные параметры генерации регистрационного номера");
		}

		String fullNumber = StringUtils.leftPad(cashNum, 10, '0');
		String crc = String.valueOf(calculateCrc16(fullNumber + StringUtils.leftPad(innNum, 12, '0') + StringUtils.leftPad(factoryNum, 20, '0')));
		// The CRC is written in decimal, and its largest value, 65535, has five digits, so padding
		// to 6 always adds a leading zero and makes 16 characters in all.
		fullNumber = fullNumber + StringUtils.leftPad(crc, 6, '0');
		log.debug("Generating result: {}", fullNumber);

		return formatRegNumber(fullNumber);
	}

	public static boolean isRegNumberValid(String regNum, String innNum, String factoryNum) {
		log.debug("Check registration number with params: regNum = {}, innNum = {}, factoryNum = {}", regNum, innNum, factoryNum);
		regNum = StringUtils.trimToNull(StringUtils.deleteWhitespace(regNum));
		innNum = StringUtils.trimToNull(innNum);
		factoryNum = StringUtils.trimToNull(factoryNum);

		if (regNum == null || regNum.length() != 16 || innNum == null || innNum.length() > 12 || factoryNum == null || factoryNum.length() > 20) {
			return false;
		}

		// Only the first 10 characters of regNum are reused, and the last 6 must equal the
		// recomputed CRC padded the way generateRegNumber pads it.
		String number = regNum.substring(0, 10) + StringUtils.leftPad(innNum.trim(), 12, '0') + StringUtils.leftPad(factoryNum, 20, '0');
		int crc = calculateCrc16(number);
		boolean result = StringUtils.equals(StringUtils.leftPad(String.valueOf(crc), 6, '0'), regNum.substring(10, 16));
		log.debug("Checking result {} crc {}", result, crc);

		return result;
	}

	static int calculateCrc16(String value) {
		// Bitwise CRC-16 with polynomial 0x1021 and start value 0xFFFF, fed most significant bit
		// first (the CRC-16/CCITT-FALSE form). Bits above 15 pile up in crc, but only bit 15 is
		// read and the final mask keeps the low 16 bits.
		int crc = CRC_INITIAL_VALUE;

		for (byte b : value.getBytes()) {
			for (byte i = 0; i < 8; i++) {
				boolean bit = ((b >> (7 - i)) & 1) == 1;
				boolean c15 = ((crc >> 15) & 1) == 1;
				crc <<= 1;
				if (c15 ^ bit) {
					crc ^= CRC_POLYNOMIAL_COEFFICIENT;
				}
			}
		}
		return crc & 0xffff;
	}

	public static void main(String[] args) {
		String regNumber = generateRegNumber("1", "7802870820", "00106209252214");
		System.out.println(regNumber);
		System.out.println(isRegNumberValid(StringUtils.remove(regNumber, ' '), "7802870820", "00106107123814"));
	}
}
