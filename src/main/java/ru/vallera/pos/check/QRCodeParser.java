package ru.vallera.pos.check;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * The QR code of a fiscal receipt: "t=20200131T1452&s=123.45&fn=9282440300123456&i=123&fp=1234567890&n=1"
 * (time, sum in roubles, fiscal drive number, fiscal document number, fiscal sign, operation type).
 * It is valid when all of t, s, fn, i and fp are present and well formed.
 */
public class QRCodeParser {

	private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm");
	private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");

	private final String barcode;
	private LocalDateTime time;
	private BigDecimal sum;
	private String fnNumber;
	private Long fdNumber;
	private String fp;
	private boolean valid;

	private QRCodeParser(String barcode) {
		this.barcode = barcode;
	}

	public static QRCodeParser parse(String barcode) {
		QRCodeParser result = new QRCodeParser(barcode);
		Map<String, String> values = new HashMap<>();
		for (String pair : barcode.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				values.put(keyValue[0].trim().toLowerCase(), keyValue[1].trim());
			}
		}
		try {
			String t = values.get("t");
			result.time = LocalDateTime.parse(t, t.length() > 13 ? SECONDS : MINUTES);
			result.sum = new BigDecimal(values.get("s"));
			result.fnNumber = values.get("fn");
			result.fdNumber = Long.valueOf(values.get("i"));
			result.fp = values.get("fp");
			result.valid = result.fnNumber != null && !result.fnNumber.isEmpty() && result.fp != null && !result.fp.isEmpty();
		} catch (RuntimeException e) {
			result.valid = false;
		}
		return result;
	}

	public boolean isValid() {
		return valid;
	}

	public String getBarcode() {
		return barcode;
	}

	public LocalDateTime getTime() {
		return time;
	}

	public BigDecimal getSum() {
		return sum;
	}

	public String getFnNumber() {
		return fnNumber;
	}

	public Long getFdNumber() {
		return fdNumber;
	}

	public String getFp() {
		return fp;
	}
}
