/*
 * Parses the parameters reply (code 0x76): its payload is CP1251 text of CRLF-separated lines,
 * read by position into a ScalesParameters.
 */
package ru.vallera.pos.scales.massak.protocol100.commands.response;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.scales.ScalesParameters;

/**
 * Ответ весов на запрос их метрологических параметров
 */
public class GetParametersResponse extends Response {
	private static final Logger LOG = LoggerFactory.getLogger(GetParametersResponse.class);
	private static final Pattern PATTERN = Pattern.compile("\r\n");
	private final ScalesParameters parameters;

	public GetParametersResponse(byte[] packet) {
		super(packet, (byte) 0x76);
		// The text runs from just after the reply code byte up to the two CRC bytes.
		String params = new String(Arrays.copyOfRange(packet, 6, packet.length - 2), CP_1251);

		LOG.debug("Scales parameters {}", params);
		String[] data = PATTERN.split(params);

		// At least eight lines are needed, in the order Max, Min, e=, T=, Fix=, Code=, version,
		// version CRC; a missing prefix yields an empty value, and fixWeight is true only when the
		// line is exactly Fix=1, ignoring case.
		parameters = new ScalesParameters()
				.setMaxWeight(StringUtils.substringAfter(data[0], "Max "))
				.setMinWeight(StringUtils.substringAfter(data[1], "Min "))
				.setDiscreteness(StringUtils.substringAfter(data[2], "e="))
				.setMaxTareWeight(StringUtils.substringAfter(data[3], "T="))
				.setFixWeight(StringUtils.equalsIgnoreCase(data[4], "Fix=1"))
				.setAlignmentCode(StringUtils.substringAfter(data[5], "Code="))
				.setVersion(data[6])
				.setVersionCrc(data[7])
				.setHasMetrologicalData(true);
	}

	public ScalesParameters getParameters() {
		return parameters;
	}
}
