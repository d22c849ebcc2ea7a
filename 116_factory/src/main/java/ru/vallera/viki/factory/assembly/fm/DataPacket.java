/*
 * Builds and parses a flat text packet in which every field is terminated by the FS control
 * character. The put methods append a value, or nothing for null, followed by FS, and return this
 * so calls can be chained. The get methods find the field with a given zero-based index by
 * scanning FS positions. Dates use ddMMyy and times use HHmmss, and a date-time takes two adjacent
 * fields.
 */
package ru.vallera.viki.factory.assembly.fm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.utils.CSStringUtils;
import ru.cynelin.utils.formatters.Pattern;

/**
 * Пакет данных в формате датастрим
 */
public class DataPacket {
	
	private static final DateTimeFormatter DATE_TIME_PATTERN = Pattern.DDMMYYHHmmss.formatter();
	private static final DateTimeFormatter DATE_PATTERN = Pattern.DDMMYY.formatter();
	private static final DateTimeFormatter TIME_PATTERN = Pattern.HHmmss.formatter();
	/**
	 * Live buffer handed out by getData; clear replaces it, so a builder obtained earlier stops
	 * tracking the packet.
	 */
	private StringBuilder data = new StringBuilder();
	private static final String FS = "\u001c";

	public DataPacket() {
	}

	public DataPacket(String data) {
		this.data.append(data);
	}

	public void clear() {
		data = new StringBuilder();
	}

	public StringBuilder getData() {
		return data;
	}

	public String getDataBuffer() {
		return data.toString();
	}

	/**
	 * Counts FS characters, so text after the last FS is not counted as a field: "a␜␜b␜" gives 3,
	 * while "a␜b" gives 1.
	 */
	public int getCountValue() {
		int beginIndex = 0;
		int index = 0;
		int count = 0;
		index = data.indexOf(FS, beginIndex);
		while (index >= beginIndex) {
			beginIndex = index + 1;
			index = data.indexOf(FS, beginIndex);
			count++;
		}
		return count;
	}

	public int getLength() {
		return data.length();
	}

	public DataPacket putNull() {
		data.append(FS);
		return this;
	}

	/*
	 * putStringValueForPrint не позволяет распечатывать строки более 72 символов
	 */
	public DataPacket putStringValueForPrint(String value) {
		// Input is cut to its first 72 characters before masking, so a longer value still takes
		// exactly one field.
		if (value != null)
			data.append(CSStringUtils.maskNonPrintableChars(StringUtils.left(value, 72)));
		data.append(FS);
		return this;
	}

	public DataPacket putStringValue(String value) {
		if (value != null)
			data.append(CSStringUtils.maskNonPrintableChars(value));

		data.append(FS);
		return this;
	}

	/**
	 * Field i is the text between the (i-1)-th and i-th FS. For "12␜␜abc␜", index 1 gives "" and
	 * index 2 gives "abc". Index 3, or text with no closing FS, throws.
	 */
	public String getStringValue(int index) throws Exception {
		int beginIndex = 0;
		int _index;
		int tmpIndex = 0;
		_index = data.indexOf(FS, beginIndex);
		while (_index >= beginIndex) {
			if (tmpIndex == index)
				return data.substring(beginIndex, _index);
			beginIndex = _index + 1;
			_index = data.indexOf(FS, beginIndex);
			tmpIndex++;
		}
		throw new Exception("Error parse of data: index=" + index + " out of bound");
	}
	
	/**
	 * Any failure, including an out-of-range index, yields defaultValue.
	 */
	public String getStringValue(int index,String defaultValue) {
		try {
			return getStringValue(index);
		} catch(Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Возвращает значение по index или null, если пустое
	 */
	public String getStringValueNull(int index) {
		// Blank, whitespace-only and missing fields all become null, because a missing field falls
		// back to "".
		return StringUtils.trimToNull(getStringValue(index, ""));
	}

	public DataPacket putDateAndTimeValues(LocalDateTime dateTime) {
		// Writes two fields, date then time, which getDateAndTimeValues joins and parses with the
		// combined pattern.
		data.append(dateTime.format(DATE_PATTERN)).append(FS).append(dateTime.format(TIME_PATTERN)).append(FS);
		return this;
	}

	public DataPacket putDateValue(Date value) {
		// A new SimpleDateFormat is created on each call because instances are not thread-safe.
		DateFormat df = new SimpleDateFormat("ddMMyy");
		if (value != null)
			data.append(df.format(value));
		data.append(FS);
		return this;
	}

	public Date getDateValue(int Index) throws Exception {
		DateFormat df = new SimpleDateFormat("ddMMyy");
		return df.parse(getStringValue(Index));
	}

	public LocalDateTime getDateAndTimeValues(int dateIndex, int timeIndex) throws FiscalPrinterException {
		try {
			return LocalDateTime.parse(getStringValue(dateIndex) + getStringValue(timeIndex), DATE_TIME_PATTERN);
		} catch (Exception e) {
			throw new FiscalPrinterException(e.getMessage(), e);
		}
	}

	public DataPacket putTimeValue(Date value) {
		DateFormat df = new SimpleDateFormat("HHmmss");
		if (value != null)
			data.append(df.format(value));
		data.append(FS);
		return this;
	}

	public Date getTimeValue(int Index) throws Exception {
		DateFormat df = new SimpleDateFormat("HHmmss");
		return df.parse(getStringValue(Index));
	}

	public DataPacket putLongValue(Long value) {
		if (value != null)
			data.append(value);
		data.append(FS);
		return this;
	}

	public DataPacket putIntValue(Integer value) {
		if (value != null)
			data.append(value);
		data.append(FS);
		return this;
	}

	public long getLongValue(int Index) throws Exception {
		return Long.parseLong(getStringValue(Index));
	}

	public int getIntValue(int Index) throws Exception {
		return Integer.parseInt(getStringValue(Index));
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality compares only the buffered text.
		return (obj instanceof DataPacket) && StringUtils.equals(((DataPacket) obj).getDataBuffer(), getDataBuffer());
	}

	@Override
	public String toString() {
		return "DP{" + data + "}";
	}
}
