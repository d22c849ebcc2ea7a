/*
 * Immutable record of one opened keg on a numbered tap: the mark code, open and expiry times,
 * product, tare and remaining amounts, and CRPT product group. toPrintString renders it as
 * printable lines.
 */
package ru.cynelin.start.catalog;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * An opened tare (keg) on a draught tap: what was opened, when, until when it may be sold and how much is left.
 */
public class TapData {

	/**
	 * Day.month.year hours:minutes, used for both times in the printed lines.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

	/**
	 * The tap number has no getter; it only appears in the printed lines.
	 */
	private final int tap;
	private final String markCode;
	private final LocalDateTime dateInsert;
	private final LocalDateTime expireDate;
	private final String productItem;
	private final String productName;
	private final BigDecimal tareAmount;
	private final BigDecimal leftAmount;
	private final String crptProductGroup;

	public TapData(int tap, String markCode, LocalDateTime dateInsert, LocalDateTime expireDate, String productItem, String productName,
			BigDecimal tareAmount, BigDecimal leftAmount, String crptProductGroup) {
		this.tap = tap;
		this.markCode = markCode;
		this.dateInsert = dateInsert;
		this.expireDate = expireDate;
		this.productItem = productItem;
		this.productName = productName;
		this.tareAmount = tareAmount;
		this.leftAmount = leftAmount;
		this.crptProductGroup = crptProductGroup;
	}

	public String getMarkCode() {
		return markCode;
	}

	public LocalDateTime getDateInsert() {
		return dateInsert;
	}

	public LocalDateTime getExpireDate() {
		return expireDate;
	}

	public BigDecimal getTareAmount() {
		return tareAmount;
	}

	public BigDecimal getLeftAmount() {
		return leftAmount;
	}

	public String getCrptProductGroup() {
		return crptProductGroup;
	}

	public String getProductItem() {
		return productItem;
	}

	public String getProductName() {
		return productName;
	}

	/**
	 * Lines of the taps report printed at shift close.
	 */
	public String toPrintString() {
		// Four lines joined by \n with no trailing break. A missing time leaves its label blank,
		// and amounts print through BigDecimal toString, so a left amount of 12.5 from a tare of
		// 30 gives "Остаток: 12.5 из 30".
		return "Кран " + tap + "\n"
				+ "Открыт: " + (dateInsert != null ? dateInsert.format(FORMAT) : "") + "\n"
				+ "Годен до: " + (expireDate != null ? expireDate.format(FORMAT) : "") + "\n"
				+ "Остаток: " + leftAmount + " из " + tareAmount;
	}
}
